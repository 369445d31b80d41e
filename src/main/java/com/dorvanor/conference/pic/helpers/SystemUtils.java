/*
 * Static helpers for window setup, toolbar setup, and opening a web address in another app through
 * an ACTION_VIEW intent.
 */
package com.dorvanor.conference.pic.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();

    /**
     * requestWindowFeature must run before the activity's content is set, so call this before
     * setContentView. It removes the title bar and sets the fullscreen flag.
     */
    public static void setFullScreen(AppCompatActivity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Expects the activity layout to contain a view with id toolbar. That toolbar becomes the
     * support action bar with its title hidden, shows the up arrow only when displayBackButton is
     * true, and has its navigation icon tinted by ThemeUtil.
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean displayBackButton) {
        Toolbar mToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(mToolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(displayBackButton);
        //TODO: should change this icon according to the theme
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back_purple_24px);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.colorMessageRed));

        ThemeUtil.tintToolbarNavigationIcon(activity, mToolbar);

        return mToolbar;
    }

    /**
     * Only addresses that URLUtil accepts are opened. Anything else, including null, is logged and
     * ignored without starting an activity.
     */
    public static void goToWebsiteIntent(Context context, String website) {
        if (URLUtil.isValidUrl(website)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            context.startActivity(intent);
        } else {
            Log.w(TAG, "Invalid url");
        }
    }
}
