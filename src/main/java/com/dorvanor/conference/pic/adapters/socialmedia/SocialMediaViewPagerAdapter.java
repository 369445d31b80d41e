package com.dorvanor.conference.pic.adapters.socialmedia;

import android.support.v4.app.FragmentManager;

import com.dorvanor.conference.pic.adapters.pageadapters.SchedulePageAdapter;

/**
 * One titled page per social network, as in {@link SchedulePageAdapter}.
 */
public class SocialMediaViewPagerAdapter extends SchedulePageAdapter {

    public SocialMediaViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
