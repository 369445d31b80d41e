/*
 * Hosts the Facebook, Twitter and Instagram feed fragments in a tabbed ViewPager and shows a
 * toolbar menu item that opens the matching public page in a browser. onCreateView clears the
 * toolbar title, enables the options menu, and wires the pager adapter to the tab layout.
 * setupViewPager adds the three feeds in the order that the tab constants index.
 * onCreateOptionsMenu caches the three menu items, and onPageSelected then shows only the item
 * that matches the current page.
 */
package com.dorvanor.conference.pic.fragments.socialmedia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.socialmedia.SocialMediaViewPagerAdapter;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.themed.ThemedFragment;

public class SocialFeedFragment extends ThemedFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "SocialFeedFragment";

    // website urls
    public static final String WEBSITE_DIGICON_FACEBOOK_URL = "https://www.facebook.com/example.conference/";
    public static final String WEBSITE_DIGICON_TWITTER_URL = "https://twitter.com/ExampleConf";
    public static final String WEBSITE_DIGICON_INSTAGRAM_URL = "https://www.instagram.com/exampleconference/";


    /**
     * These indices must match the order of the addFragment calls in setupViewPager. Reordering
     * the pages without changing these values would show the wrong menu item.
     */
    public static final int FACEBOOK_TAB = 0;
    public static final int TWITTER_TAB = 1;
    public static final int INSTAGRAM_TAB = 2;

    public static SocialFeedFragment newInstance() {
        return new SocialFeedFragment();
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private MenuItem facebookMenuItem;
    private MenuItem twitterMenuItem;
    private MenuItem instagramMenuItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_social_feed, container, false);

        FragmentNavigationHelper.setToolbarTitle(this.getActivity(), "", false);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment, and the menu
        // item fields stay null.
        setHasOptionsMenu(true);

        viewPager = (ViewPager) layout.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) layout.findViewById(R.id.tabs);
        // The tabs are built from the adapter already attached to the pager, which is why
        // setupViewPager must run first.
        tabLayout.setupWithViewPager(viewPager);

        return layout;
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the feed pages are nested inside this
        // fragment.
        SocialMediaViewPagerAdapter adapter = new SocialMediaViewPagerAdapter(this.getChildFragmentManager());

        // add fragments
        adapter.addFragment(FacebookFeedFragment.newInstance(), this.getString(R.string.label_facebook));
        adapter.addFragment(TwitterFeedFragment.newInstance(), this.getString(R.string.label_twitter));
        adapter.addFragment(InstagramFeedFragment.newInstance(), this.getString(R.string.label_instagram));

        // The listener is registered before the adapter is attached.
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_social_feed, menu);

        // All three items are assigned together, which lets onPageSelected check only the first
        // one for null.
        this.facebookMenuItem = menu.findItem(R.id.item_facebook);
        this.twitterMenuItem = menu.findItem(R.id.item_twitter);
        this.instagramMenuItem = menu.findItem(R.id.item_instagram);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handled items return true. Unknown ids are logged and fall through to return false, so
        // other handlers may still process them.
        switch (id) {
            case R.id.item_facebook:
                SystemUtils.goToWebsiteIntent(getContext(), WEBSITE_DIGICON_FACEBOOK_URL);
                return true;

            case R.id.item_twitter:
                SystemUtils.goToWebsiteIntent(getContext(), WEBSITE_DIGICON_TWITTER_URL);
                return true;

            case R.id.item_instagram:
                SystemUtils.goToWebsiteIntent(getContext(), WEBSITE_DIGICON_INSTAGRAM_URL);
                return true;

            default:
                Log.w(TAG, "No implementation yet for item " + id);
        }

        return false;
    }

    /**
     * Left empty; the interface requires it.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes that arrive before the menu exists are ignored.
        if (this.facebookMenuItem == null) {
            Log.w(TAG, "Item buttons isn't set yet. Doing nothing.");

            return;
        }

        // All three items are hidden, then one is revealed. For example, position 2 leaves only
        // the Instagram item visible. A position outside 0 to 2 leaves all three hidden.
        this.facebookMenuItem.setVisible(false);
        this.twitterMenuItem.setVisible(false);
        this.instagramMenuItem.setVisible(false);

        switch (position) {
            case FACEBOOK_TAB:
                this.facebookMenuItem.setVisible(true);
                break;

            case TWITTER_TAB:
                this.twitterMenuItem.setVisible(true);
                break;

            case INSTAGRAM_TAB:
                this.instagramMenuItem.setVisible(true);
                break;
        }
    }

    /**
     * Left empty; the interface requires it.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
