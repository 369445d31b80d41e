// Stand-in for BottomBar's OnTabSelectListener (the library is not served here).
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
