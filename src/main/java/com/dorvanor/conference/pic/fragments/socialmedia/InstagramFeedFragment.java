/*
 * Lists recent media for a fixed tag through the app's Retrofit Instagram service, using a user
 * access token kept in preferences. onCreateView binds the views and starts the first fetch.
 * getInstagramRecentTagMedia runs again from the reconnect button and after authorization
 * succeeds. The connect button launches InstagramWebViewActivity for a result; onActivityResult
 * stores the returned profile's token and fetches again. Three states share the screen: a spinner
 * while loading, an unauthorized panel on HTTP 400, and a network error panel when the call fails
 * outright. Each fetch hides both panels before it is enqueued.
 */
package com.dorvanor.conference.pic.fragments.socialmedia;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.socialmedia.InstagramPostsAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.instagram.InstagramPosts;
import com.dorvanor.conference.pic.instagram.InstagramProfile;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstagramFeedFragment extends Fragment {

    private static final String TAG = "InstagramFeedFragment";
    /**
     * Ties the result in onActivityResult back to the launch in linkInstagram; results carrying
     * any other request code are ignored here.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;

    /**
     * Passed as the tag argument on every fetch.
     */
    public static final String INSTAGRAM_TAG = "fortesting";

    // views
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout unauthorizedMessageLinearLayout;
    private Button connectToInstagramButton;
    private LinearLayout networkErrorMessageLinearLayout;
    private Button reconnectButton;

    // objects
    private List<InstagramPosts> instagramPostsList;
    private InstagramPostsAdapter instagramPostAdapter;

    public static InstagramFeedFragment newInstance() {
        InstagramFeedFragment fragment = new InstagramFeedFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        instagramPostsList = new ArrayList<>();
        View layout = inflater.inflate(R.layout.fragment_instagram_feed, container, false);

        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        unauthorizedMessageLinearLayout = (LinearLayout) layout.findViewById(R.id.linearlayout_unauthorized_message);
        connectToInstagramButton = (Button) layout.findViewById(R.id.button_connect_instagram);
        connectToInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualified this reaches the fragment's private method from inside the
                // anonymous listener.
                InstagramFeedFragment.this.linkInstagram();
            }
        });
        networkErrorMessageLinearLayout = (LinearLayout) layout.findViewById(R.id.linearlayout_network_error_message);
        reconnectButton = (Button) layout.findViewById(R.id.button_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstagramRecentTagMedia();
            }
        });

        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        instagramPostAdapter = new InstagramPostsAdapter(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(instagramPostAdapter);

        getInstagramRecentTagMedia();

        return layout;
    }

    /**
     * The result arrives in onActivityResult under REQUEST_CODE_INSTAGRAM_PERMISSION.
     */
    private void linkInstagram() {
        startActivityForResult(
                InstagramWebViewActivity.newIntent(getContext()),
                REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    /**
     * This method acts only when both the request code matches and the result is RESULT_OK. A
     * cancelled result changes nothing, so any unauthorized panel stays visible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_INSTAGRAM_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {

                // When no data comes back, a warning is logged and no new fetch happens.
                if (data != null) {
                    InstagramProfile instagramProfile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                    Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());

                    Toast.makeText(getContext(), "Authorized", Toast.LENGTH_SHORT).show();

                    // The token is saved before the fetch because getInstagramRecentTagMedia reads
                    // it back from preferences rather than taking it as a parameter.
                    ConstantsHelper.setPrefsUserInstagramAccessToken(getContext(), instagramProfile.getAccessToken());

                    // reload media with the new token
                    getInstagramRecentTagMedia();
                } else {
                    Log.w(TAG, "Instagram profile data is null");

                }
            }
        }
    }


    private void getInstagramRecentTagMedia() {
        // The token is null until the user has authorized. It is still passed to the service, and
        // the log records only whether it is present, never its value.
        String accessToken = ConstantsHelper.getPrefsUserInstagramAccessToken(getContext());

        Log.d(TAG, "Instagram access token present: " + (accessToken != null));

        Call<ResponseBody> call = ConferenceApplication.getInstance().getInstagramservice().getInstagramTagRecentMedia(INSTAGRAM_TAG, accessToken);

        // call.request() builds the request for logging without sending it; sending happens at
        // enqueue.
        Log.d(TAG, "URL used: " + call.request().url().toString());

        // Panels are reset before enqueueing, so a retry or re-authorization clears the previous
        // error state.
        progressBar.setVisibility(View.VISIBLE);
        unauthorizedMessageLinearLayout.setVisibility(View.GONE);
        networkErrorMessageLinearLayout.setVisibility(View.GONE);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hiding the spinner first means every response branch, including the exception
                // paths, clears it.
                progressBar.setVisibility(View.GONE);

                if (response.isSuccessful()) {
                    Log.i(TAG, "Response successful");

                    try {
                        // The body stream is read once here; an IOException lands in the first
                        // catch below.
                        String jsonString = response.body().string();
                        Log.i(TAG, "Json string received: " + jsonString);

                        JSONObject jsonObject = new JSONObject(jsonString);

                        JSONArray data = jsonObject.optJSONArray("data");

                        // When "data" is missing, optJSONArray yields null rather than throwing.
                        ArrayList<InstagramPosts> posts = InstagramPosts.retrieveInstagramPostList(data);
                        Log.i(TAG, "Instagram posts size: " + posts.size());


                        // The parsed posts go straight to the adapter, replacing its current
                        // items.
                        instagramPostAdapter.setData(posts);

                    } catch (IOException e) {
                        Log.e(TAG, "Error retrieving success body string", e);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing JSON data", e);
                    }

                } else {
                    Log.w(TAG, "Response unsuccessful");

                    try {
                        // The error body is read before the switch. If reading it throws, the
                        // switch is skipped and no panel appears, even for a 400.
                        Log.w(TAG, "Error body: " + response.errorBody().string());

                        switch (response.code()) {
                            // Only a 400 reveals the unauthorized panel with its connect button.
                            // Other codes, such as 401 or 500, are only logged and leave every
                            // panel hidden.
                            case 400:
                                Log.w(TAG, "Bad request");
                                unauthorizedMessageLinearLayout.setVisibility(View.VISIBLE);
                                break;

                            default:
                                Log.w(TAG, "Not handling for error code");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error retrieving error body string", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                networkErrorMessageLinearLayout.setVisibility(View.VISIBLE);

                Log.e(TAG, "Network error");
            }
        });
    }
}
