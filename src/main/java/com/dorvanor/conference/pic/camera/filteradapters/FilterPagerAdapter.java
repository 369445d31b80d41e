/*
 * Supplies one FilterFragment page per filter to a ViewPager, with a "NONE" filter placed at
 * position 0. When FilterForegroundRecyclerAdapter is built from the same list, page indices match
 * its row indices.
 */
package com.dorvanor.conference.pic.camera.filteradapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.camera.Filter;
import com.dorvanor.conference.pic.camera.FilterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * FragmentStatePagerAdapter keeps only nearby page fragments and saves the state of the others, so
 * getItem can be called again for a position and must return a new fragment each time.
 */
public class FilterPagerAdapter extends FragmentStatePagerAdapter {

    private List<Filter> filterDrawables;
    private Context mContext;
    ViewPager viewPager;

    public FilterPagerAdapter(Context context, FragmentManager fm, List<Filter> filters) {
        super(fm);
        mContext = context;
        filterDrawables = new ArrayList<>();

        // This NONE filter shifts every supplied filter up by one page, e.g. the caller's index 0
        // becomes page 1.
        filterDrawables.add(new Filter(true,
                "NONE",
                R.drawable.btn_filter_none,
                R.drawable.img_transparent_placeholder));

        filterDrawables.addAll(filters);
    }

    @Override
    public int getCount() {
        return filterDrawables.size();
    }

    @Override
    public Fragment getItem(int position) {
        return FilterFragment.newInstance(filterDrawables.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page titles are the filter names, so page 0 is titled "NONE".
        return filterDrawables.get(position).getName();
    }
}
