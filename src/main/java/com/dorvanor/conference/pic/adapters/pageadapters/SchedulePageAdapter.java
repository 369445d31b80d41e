package com.dorvanor.conference.pic.adapters.pageadapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages added one by one, each with the title its tab shows (TabLayout.setupWithViewPager reads
 * getPageTitle). Callers build a new adapter with new fragments on every refresh, so this is a
 * state pager: setting the new adapter removes the old adapter's fragments, where a
 * FragmentPagerAdapter would find them again by tag and show the old pages.
 */
public class SchedulePageAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public SchedulePageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Pages keep the order they are added in. Call notifyDataSetChanged afterwards if the adapter
     * is already set on a pager.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
