package com.dorvanor.conference.pic.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

/**
 * Titled pages, as in {@link SchedulePageAdapter}.
 */
public class SessionDetailsPageAdapter extends SchedulePageAdapter {

    public SessionDetailsPageAdapter(FragmentManager fm) {
        super(fm);
    }
}
