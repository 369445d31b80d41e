/*
 * Shows the networking screen as a two-tab pager of NetworkingUserListFragment pages, one built
 * with false and one with true. The options menu starts either NetworkingUpdateInfoActivity or the
 * QR scanner for a result. onCreateView captures the pager, the tab strip and the host activity;
 * onStart then builds the adapter from those fields, so it must run after the view exists. A
 * RESULT_OK from the update-info activity makes the host swap this screen for
 * NetworkingAccessFragment, while any other result is only logged.
 */
package com.dorvanor.conference.pic.fragments.networking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.networking.NetworkingUpdateInfoActivity;
import com.dorvanor.conference.pic.adapters.pageadapters.NetworkingListPageAdapter;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

public class NetworkingFragment extends ThemedFragment {

    /**
     * Request code for NetworkingUpdateInfoActivity; onActivityResult treats RESULT_OK under this
     * code as revoked access.
     */
    public static final int REQUEST_CODE_REVOKE = 1;
    /**
     * Request code for the QR scan; onActivityResult only logs results under this code.
     */
    public static final int REQUEST_CODE_NETWORKING = 2;

    public static final String TAG = "NetworkingFragment";

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private NetworkingListPageAdapter networkingListPageAdapter;
    /**
     * Host captured in onCreateView and used later for the tab icon and for the screen swap after
     * a result.
     */
    private Activity mActivity;

    public NetworkingFragment() {
    }

    public static NetworkingFragment newInstance() {
        NetworkingFragment fragment = new NetworkingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_networking, container, false);
        // Without this call the framework never calls onCreateOptionsMenu, and the edit and scan
        // items never appear.
        setHasOptionsMenu(true);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);

        mViewPager = view.findViewById(R.id.viewpager);
        mTabLayout = view.findViewById(R.id.tabs);
        mActivity = getActivity();

        return view;
    }

    /**
     * Builds a fresh adapter and two fresh page fragments on every call; because onStart calls it,
     * each return to this screen rebuilds the pages.
     */
    private void setupViewPager(ViewPager viewPager) {
        // getChildFragmentManager throws IllegalStateException when the fragment is not attached,
        // so set-up stops here instead.
        if (!isAdded()) {
            Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
            return;
        }
        networkingListPageAdapter = new NetworkingListPageAdapter(getChildFragmentManager());

        // Page 0 shows the "ALL" title; page 1 has an empty title and gets a heart icon below in
        // its place.
        networkingListPageAdapter.addFragment(NetworkingUserListFragment.newInstance(false), "ALL");
        networkingListPageAdapter.addFragment(NetworkingUserListFragment.newInstance(true), "");

        networkingListPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(networkingListPageAdapter);

        // Tabs are rebuilt from the adapter's pages here, so the icon has to be set after this
        // call.
        mTabLayout.setupWithViewPager(viewPager);

        // getTabAt returns null for an index out of range; with two pages added, index 1 exists.
        if (mTabLayout.getTabAt(1) != null) {
            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_heart_puple_small);
            // Tints the heart drawable with the event's primary colour from the inherited theme
            // helper before it goes on the tab.
            ThemeUtil.tintDrawableColor(drawable, mThemeUtil.getPrefsEventPrimaryColor());

            mTabLayout.getTabAt(1).setIcon(drawable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupViewPager(mViewPager);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_networking, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.item_edit_networking:
                startActivityForResult(new Intent(getContext(), NetworkingUpdateInfoActivity.class), REQUEST_CODE_REVOKE);
                return true;
            case R.id.item_scan_qr:
                startActivityForResult(ScanQrWithToolbarActivity.newIntent(getContext(), 3), REQUEST_CODE_NETWORKING);
                return true;

            default:
                // Returning false leaves an unhandled item to other menu handlers.
                Log.w(TAG, "No implementation yet for menu item: " + itemId);
                return false;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "In onActivityResult(...)");

        Log.e(TAG, "Calling on Activity Result");
        Log.e(TAG, "Result Code: " + resultCode);
        Log.e(TAG, "REquest Code: " + requestCode);

        // Only a RESULT_OK from the update-info activity changes the screen; a cancel or any other
        // result keeps the current screen.
        if (requestCode == REQUEST_CODE_REVOKE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("TAG", "Revoke Access");

                if (mActivity instanceof DashboardActivity) {
                    NetworkingAccessFragment fragment = NetworkingAccessFragment.newInstance();
                    ((DashboardActivity) mActivity).changeFragment(fragment, fragment.getTag(), false);
                }

            } else {
                Log.i(TAG, "User did not update the filter list. Doing nothing");
            }
        } else {
            // Results under REQUEST_CODE_NETWORKING, and under any other code, reach this branch
            // and are only logged.
            Log.e(TAG, "Go here");
        }
    }

}
