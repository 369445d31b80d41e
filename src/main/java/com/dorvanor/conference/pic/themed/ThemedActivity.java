package com.dorvanor.conference.pic.themed;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dorvanor.conference.pic.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;
import com.dorvanor.conference.pic.themed.utils.ViewUtil;

/**
 * Base Activity that refreshes its UI elements with the current theme
 * whenever it is resumed, and tints the toolbar menu.
 * Inheriting this class reduces the use of boilerplate theming code.
 */

public abstract class ThemedActivity extends AppCompatActivity implements UpdateUIElements {

    private static final String TAG = "ThemedActivity";
    protected ThemeUtil mThemeUtil;
    protected Toolbar mToolbar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate and before onResume, so updateUIElements never sees a null
        // mThemeUtil.
        mThemeUtil = ThemeUtil.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUIElements();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This class never assigns mToolbar; a subclass must set it, or the menu is left untinted.
        if (mToolbar != null)
            ThemeUtil.tintActivityToolbarMenu(this, mThemeUtil, mToolbar);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses {@link ViewUtil} to refresh all the views in the view hierarchy of this Activity.
     */
    @CallSuper // this method is meant to be overriden to refresh additional elements, so it must be called
    @Override
    public void updateUIElements() {
        // android.R.id.content is the container holding the layout passed to setContentView, so
        // every view of this Activity is refreshed.
        ViewUtil.refreshAllChildren(findViewById(android.R.id.content), mThemeUtil);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true; // return true so that the menu is displayed in the Toolbar
    }
}
