package com.dorvanor.conference.pic.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

/**
 * Titled pages, as in {@link SchedulePageAdapter}.
 */
public class ExhibitorsListPageAdapter extends SchedulePageAdapter {

    public ExhibitorsListPageAdapter(FragmentManager fm) {
        super(fm);
    }
}
