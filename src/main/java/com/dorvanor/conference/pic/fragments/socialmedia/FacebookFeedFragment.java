/*
 * Shows posts from a fixed Graph API path in a scrolling list, with a spinner while loading and a
 * retry panel when the request fails. onCreateView binds the views, attaches an empty adapter and
 * starts the first request. getFacebookPostsGraphRequest runs again whenever the reconnect button
 * is pressed. Each request builds an access token from string resources and runs asynchronously;
 * its callback either shows the error panel or parses the response's "data" array into
 * FacebookPosts and hands the list to the adapter. The views must be bound before any request
 * starts, since the request method and its callback use them directly.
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

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.socialmedia.FacebookPostsAdapter;
import com.dorvanor.conference.pic.socialmediamodels.FacebookPosts;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FacebookFeedFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout networkErrorMessageLinearLayout;
    private Button reconnectButton;

    /**
     * Starts as an empty list in onCreateView and is replaced by the parsed list on each
     * successful response.
     */
    private List<FacebookPosts> facebookPostsList;
    private Activity mActivity;
    private FacebookPostsAdapter facebookPostsAdapter;

    /**
     * The arguments bundle is empty and nothing in this class reads it.
     */
    public static FacebookFeedFragment newInstance() {
        FacebookFeedFragment instance = new FacebookFeedFragment();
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
        View layout = inflater.inflate(R.layout.fragment_facebook_feed, container, false);

        // Captured once here and used as the context for both the adapter and the layout manager.
        this.mActivity = getActivity();

        // initiate stuff
        this.facebookPostsList = new ArrayList<>();
        this.recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        this.progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        networkErrorMessageLinearLayout = (LinearLayout) layout.findViewById(R.id.linearlayout_network_error_message);
        reconnectButton = (Button) layout.findViewById(R.id.button_reconnect);
        // Retrying reuses the same request method, which itself hides the error panel and shows
        // the spinner again.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFacebookPostsGraphRequest();
            }
        });

        // initiate recycler stuff
        this.facebookPostsAdapter = new FacebookPostsAdapter(this.mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.mActivity));
        recyclerView.setAdapter(this.facebookPostsAdapter);

        // The first fetch starts before the view is returned; its callback can only run later, by
        // which point every view field is assigned.
        getFacebookPostsGraphRequest();

        return layout;
    }

    private void getFacebookPostsGraphRequest() {
        // The UI is reset before each request, so a retry clears an error panel left by an earlier
        // failure.
        progressBar.setVisibility(View.VISIBLE);
        networkErrorMessageLinearLayout.setVisibility(View.GONE);

        // The token is rebuilt on every call from the app token and app id string resources; the
        // optional arguments are null.
        AccessToken accessToken = new AccessToken(getString(R.string.facebook_app_access_token),
                getString(R.string.facebook_app_id), "-", null, null, null, null, null, null);

        new GraphRequest(
                accessToken,
                "/1864456300504594/posts",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    // On error, the spinner is hidden, the error panel is shown and the error is
                    // logged. On success, the error panel stays hidden because the request method
                    // already hid it, and only the spinner is turned off.
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            progressBar.setVisibility(View.GONE);
                            networkErrorMessageLinearLayout.setVisibility(View.VISIBLE);
                            Log.e("Error", response.getError().toString());
                        } else {
                            JSONObject data = response.getJSONObject();
                            // optJSONArray gives null rather than throwing when "data" is absent
                            // or is not an array.
                            facebookPostsList = FacebookPosts.getFromJsonArray(data.optJSONArray("data"));

                            // The adapter receives the whole new list, replacing what it showed
                            // before.
                            facebookPostsAdapter.setData(facebookPostsList);

                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
        ).executeAsync();
    }
}
