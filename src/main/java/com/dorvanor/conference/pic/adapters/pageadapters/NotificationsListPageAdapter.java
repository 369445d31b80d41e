package com.dorvanor.conference.pic.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

/**
 * Titled pages, as in {@link SchedulePageAdapter}.
 */
public class NotificationsListPageAdapter extends SchedulePageAdapter {

    public NotificationsListPageAdapter(FragmentManager fm) {
        super(fm);
    }
}
