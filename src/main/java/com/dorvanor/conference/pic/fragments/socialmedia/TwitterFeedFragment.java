/*
 * Loads tweets matching a fixed hashtag through the Twitter SDK's search service and shows them in
 * a scrolling list, with a spinner while loading and a retry panel on failure. onCreateView binds
 * the views, attaches an empty adapter and starts getTweets, and the reconnect button calls
 * getTweets again. getTweets resets the panels and enqueues the search. Its callback either passes
 * the returned tweets to the adapter or shows the error panel.
 */
package com.dorvanor.conference.pic.fragments.socialmedia;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.socialmedia.TwitterPostsAdapter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.SearchService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TwitterFeedFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Activity mActivity;

    private List<Tweet> tweetList;
    private TwitterPostsAdapter twitterPostsAdapter;

    // views
    private LinearLayout networkErrorMessageLinearLayout;
    private Button reconnectButton;

    // strings
    private String chosenHashtag = "#DigiconDX";

    public static TwitterFeedFragment newInstance() {
        TwitterFeedFragment instance = new TwitterFeedFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_twitter_feed, container, false);

        // Used as the context for the layout manager and the adapter.
        this.mActivity = getActivity();

        // Replaced by the returned tweets on each successful search.
        this.tweetList = new ArrayList<>();
        this.recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.mActivity));
        this.progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        networkErrorMessageLinearLayout = (LinearLayout) layout.findViewById(R.id.linearlayout_network_error_message);
        reconnectButton = (Button) layout.findViewById(R.id.button_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTweets();
            }
        });

        this.twitterPostsAdapter = new TwitterPostsAdapter(this.mActivity);
        this.recyclerView.setAdapter(this.twitterPostsAdapter);

        getTweets();

        return layout;
    }

    /**
     * The view fields must already be bound, because the UI is updated both before the call and
     * inside its callback.
     */
    private void getTweets() {
        // The error panel is hidden before each search, so a retry clears an earlier failure.
        progressBar.setVisibility(View.VISIBLE);
        networkErrorMessageLinearLayout.setVisibility(View.GONE);
        SearchService searchService = TwitterCore.getInstance().getApiClient().getSearchService();
        // Only the query and the final boolean flag are given; every other search parameter is
        // null, so the service applies its defaults.
        Call<Search> call = searchService.tweets(
                chosenHashtag,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                true);

        call.enqueue(new Callback<Search>() {
            @Override
            public void success(Result<Search> result) {
                // The spinner is hidden before the null check, so it clears even when nothing is
                // shown.
                progressBar.setVisibility(View.GONE);

                // A missing result or payload ends silently: the adapter keeps its earlier tweets
                // and no error panel appears.
                if (result == null || result.data == null) {
                    return;
                }
                tweetList = result.data.tweets;
                // The adapter receives the new list, replacing what it showed before.
                twitterPostsAdapter.setData(tweetList);
            }

            @Override
            public void failure(TwitterException exception) {
                progressBar.setVisibility(View.GONE);
                Log.e("Twitter Error", "An error has occurred");
                // The exception message is passed to Log.e only when it is non-null.
                if (exception.getMessage() != null) {
                    Log.e("Twitter Error", exception.getMessage());
                }

                // The panel's reconnect button calls getTweets, which hides this panel again.
                networkErrorMessageLinearLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
