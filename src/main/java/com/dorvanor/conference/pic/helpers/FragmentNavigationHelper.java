package com.dorvanor.conference.pic.helpers;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dorvanor.conference.pic.activities.DashboardActivity;

/**
 * Lets the Dashboard's fragments and adapters set its toolbar and open further screens in its
 * container. Other activities are left unchanged.
 */
public class FragmentNavigationHelper {

    public static void setToolbarTitle(Activity activity, String title, boolean centerTitle) {
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setToolbarTitle(title, centerTitle);
        }
    }

    /**
     * Opens the fragment on top of the current one; back returns to it.
     */
    public static void changeFragment(Activity activity, Fragment fragment) {
        changeFragment(activity, fragment, null);
    }

    public static void changeFragment(Activity activity, Fragment fragment, String tag) {
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).changeFragment(fragment, tag, true);
        }
    }
}
