/*
 * Shows notifications as swipeable tabs with a tab strip above them. onCreate inflates the layout,
 * publishes a weak static reference to this instance and wires the toolbar back button. onStart
 * then builds a fresh pager adapter on every start. The adapter always gets an Announcements tab
 * and gets an Activities tab only while the newsfeed preference is on. The TabLayout is bound to
 * the pager last, so the tabs take their titles from the adapter.
 */
package com.dorvanor.conference.pic.activities.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.NotificationsListPageAdapter;
import com.dorvanor.conference.pic.fragments.notifications.ActivitiesListFragment;
import com.dorvanor.conference.pic.fragments.notifications.AnnouncementListFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.themed.ThemedActivity;

import java.lang.ref.WeakReference;

public class MainNotificationActivity extends ThemedActivity {
    /**
     * Public and static, so it can be read without an instance; the WeakReference lets a destroyed
     * activity be collected, so readers must handle get() returning null.
     */
    public static WeakReference<MainNotificationActivity> mainNotificationActivityWeakReference;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private NotificationsListPageAdapter notificationsListPageAdapter;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_notification);
        mContext = this;
        // Reassigned on each onCreate, so it always points at the most recently created instance.
        mainNotificationActivityWeakReference = new WeakReference<MainNotificationActivity>(MainNotificationActivity.this);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets RESULT_CANCELED before leaving, so a caller that started this screen for a
                // result sees a cancellation when the toolbar arrow is used.
                setResult(Activity.RESULT_CANCELED);
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running this in onStart rather than onCreate rebuilds the adapter and rereads the
        // newsfeed preference each time the screen becomes visible again.
        setupViewPager(mViewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        notificationsListPageAdapter = new NotificationsListPageAdapter(getSupportFragmentManager());
        notificationsListPageAdapter.addFragment(AnnouncementListFragment.newInstance(), "Announcements");
        // With the preference off the pager has one page; with it on it has two, with
        // Announcements at index 0 and Activities at index 1.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mContext)) {
            notificationsListPageAdapter.addFragment(ActivitiesListFragment.newInstance(), "Activities");
        }
        notificationsListPageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(notificationsListPageAdapter);
        // Called after setAdapter so the tabs are created from the adapter's page titles.
        mTabLayout.setupWithViewPager(viewPager);
    }
}
