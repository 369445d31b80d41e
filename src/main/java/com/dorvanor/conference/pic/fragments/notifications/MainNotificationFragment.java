/*
 * Hosts the notification tabs: a ViewPager paired with a TabLayout. On every onStart it is filled
 * with an Announcements tab and, when the newsfeed preference is enabled, an Activities tab.
 * onCreateView captures the views and the activity, stores a static weak reference to the instance
 * and sets the toolbar title. onStart then builds a fresh page adapter on the child fragment
 * manager.
 */
package com.dorvanor.conference.pic.fragments.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.NotificationsListPageAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.lang.ref.WeakReference;

public class MainNotificationFragment extends ThemedFragment {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    private NotificationsListPageAdapter notificationsListPageAdapter;

    private Activity mActivity;
    /**
     * Points at the fragment whose view was created most recently; it is weak, so the static field
     * does not keep a destroyed fragment alive.
     */
    public static WeakReference<MainNotificationFragment> mainNotificationFragmentWeakReference;

    public MainNotificationFragment() {
        // Required empty public constructor
    }

    public static MainNotificationFragment newInstance() {
        MainNotificationFragment fragment = new MainNotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_main_notification, container, false);

        mViewPager = (ViewPager) layout.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) layout.findViewById(R.id.tabs);

        mActivity = getActivity();

        mainNotificationFragmentWeakReference = new WeakReference<>(this);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_notifications), false);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the tabs are rebuilt with new child fragments and the newsfeed
        // preference is read again every time.
        setupViewPager(mViewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        // getChildFragmentManager needs an attached fragment, so nothing is built while this
        // fragment is detached.
        if (!isAdded()) {
            return;
        }

        notificationsListPageAdapter = new NotificationsListPageAdapter(getChildFragmentManager());

        notificationsListPageAdapter.addFragment(AnnouncementListFragment.newInstance(), "Announcements");

        // Tab order is fixed: Announcements first, and Activities second only if the preference is
        // on.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mActivity)) {
            notificationsListPageAdapter.addFragment(ActivitiesListFragment.newInstance(), "Activities");
        }

        notificationsListPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(notificationsListPageAdapter);
        // Called after setAdapter so the tabs are created from the adapter's pages and titles.
        mTabLayout.setupWithViewPager(viewPager);
    }
}
