package com.dorvanor.conference.pic.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

/**
 * Titled pages, as in {@link SchedulePageAdapter}.
 */
public class LeaderboardPageAdapter extends SchedulePageAdapter {

    public LeaderboardPageAdapter(FragmentManager fm) {
        super(fm);
    }
}
