/*
 * Shows an event's news feed from the Firebase Realtime Database in a swipe-to-refresh list, with
 * a button that opens the post editor. Each load first reads the post count into size, then
 * attaches a child listener. Each added post is filled in by a chain of single reads (likes,
 * author, keywords, networking) before it joins newsFeedPostsList. Once the list holds at least
 * size posts, it is sorted newest first and given to the adapter. Two sequential passes then
 * resolve post image URLs and author photo URLs from Firebase Storage, republishing as they go.
 * onStart and a swipe refresh restart this from an empty list, and onStop and onDestroy detach the
 * child listener.
 */
package com.dorvanor.conference.pic.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.NewsFeedPostAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class NewsFeedFragment extends Fragment {

    /**
     * Captured in onCreateView; every UI update from database and storage callbacks goes through
     * its runOnUiThread, and toasts use it as their context.
     */
    private Activity mActivity;
    private NewsFeedPostAdapter newsFeedPostsAdapter;

    public static final String TAG = "NewsFeedFragment";
    public static final int REQUEST_CODE_WRITE_POST = 101;
    public static final int REQUEST_CODE_WRITE_COMMENT = 102;

    /**
     * Folder of post images for the current event; getStorageUrl looks up <postKey>.jpg under it.
     * Stays null if the setup in onCreateView did not run or threw.
     */
    private StorageReference storageReference;
    /**
     * Root of the event's post list. While it is null, getNewsFeedCount, callNewsFeedListeners and
     * setNewsFeedPostListener do nothing, so no posts are loaded.
     */
    private DatabaseReference newsFeedPostsDatabaseReference;

    /**
     * Built once by setNewsFeedPostListener and then reused: callNewsFeedListeners detaches and
     * reattaches this same listener and query on every later reload.
     */
    private ChildEventListener newsFeedPostsChildListener;
    private Query getNewsFeedPostsQuery;
    /**
     * Used only for the one-time count read and replaced on each getNewsFeedCount call, so it
     * never carries a lasting listener.
     */
    private Query getNewsFeedPostCount;

    /**
     * Working list shared by the enrichment chain, both image passes and the child listener
     * callbacks. It is sorted in place and handed to the adapter through setData on each publish.
     */
    private List<NewsFeedPosts> newsFeedPostsList;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView writePostButton;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView mProfilePhoto;
    /**
     * Number of posts expected in the current load. It is set from the count read, lowered by one
     * when a post is removed or its author can't be read, and reset to 0 before each reload. With
     * a count of 5 and one author read cancelled, size becomes 4, and publishIfLoaded publishes
     * once four posts are in the list and that failure has been counted.
     */
    long size = 0;

    /**
     * Takes no arguments; the event and user come from the ConferenceApplication singleton when
     * the view is created.
     */
    public static NewsFeedFragment newInstance() {
        return new NewsFeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh list for each created view, matching the adapter that is also recreated below.
        newsFeedPostsList = new ArrayList<>();

        mActivity = getActivity();

        View view = inflater.inflate(R.layout.fragment_news_feed, container, false);
        mProfilePhoto = view.findViewById(R.id.image_person_profile_photo);
        recyclerView = view.findViewById(R.id.recycler_view_news_feed);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.textview_empty_text);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_newsfeed);

        // Within this class the adapter changes only through clearData, setData, changeData and
        // removeData.
        newsFeedPostsAdapter = new NewsFeedPostAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(newsFeedPostsAdapter);

        writePostButton = view.findViewById(R.id.textview_write_post_button);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_news_feed), false);

        writePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor's result comes back in onActivityResult under
                // REQUEST_CODE_WRITE_POST.
                Intent newIntent = WritePostActivity.newIntent(mActivity);
                startActivityForResult(newIntent, REQUEST_CODE_WRITE_POST);
            }
        });


        // The adapter gets these helpers to do its own storage-permission checks; the check below
        // only logs when both are already granted.
        PermissionUtil permissionUtilRead = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionUtilWrite = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        newsFeedPostsAdapter.setPermissionUtilRead(permissionUtilRead);
        newsFeedPostsAdapter.setPermissionUtilWrite(permissionUtilWrite);

        if (permissionUtilRead.isPermissionGranted() && permissionUtilWrite.isPermissionGranted()) {
            Log.d(TAG, "Permissions granted");
        }

        // The references need the application singleton, the current event and both Firebase
        // roots. If any is missing, both references stay null, loading never starts, and no
        // refresh listener is attached.
        if (ConferenceApplication.getInstance() != null) {
            if (ConferenceApplication.getInstance().getEvent() != null && ConferenceApplication.getInstance().getRootFirebaseStorage() != null && ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {
                // An exception from either helper is only printed; a reference not yet assigned
                // stays null and blocks loading as above.
                try {
                    storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
                    newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // mProfilePhoto keeps its layout image when there is no current user or the user
                // has no image URL.
                if (ConferenceApplication.getInstance().getCurrentUser() != null && ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null) {
                    UiUtil.loadImageCircle(mActivity, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(), R.drawable.img_profile_placeholder, mProfilePhoto, ConferenceApplication.getInstance().getCurrentUser().getImageOrientation());
                }

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Same reset as onStart. size goes back to 0 so the count read sets a new
                        // target, and both the list and the adapter are emptied so replayed posts
                        // do not pile onto old ones.
                        size = 0;

                        if (newsFeedPostsList != null) {
                            newsFeedPostsList.clear();
                        }

                        if (newsFeedPostsAdapter != null) {
                            newsFeedPostsAdapter.clearData();
                        }

                        getNewsFeedCount();
                    }
                });

            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The feed is rebuilt from scratch each time the fragment starts, because onStop
            // detached the child listener. Any NullPointerException here is printed and that load
            // is skipped.
            size = 0;

            // Clearing is needed before reattaching, since a reattached child listener delivers
            // onChildAdded again for every existing post.
            newsFeedPostsList.clear();
            newsFeedPostsAdapter.clearData();

            progressBar.setVisibility(View.VISIBLE);

            getNewsFeedCount();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops child events while the fragment is stopped; onStart reattaches the listener
        // through getNewsFeedCount and callNewsFeedListeners.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same detach as in onStop, guarded the same way against a query or listener that was
        // never created.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");

        // The list is not touched here; onStart rebuilds the feed when the fragment starts again.
        if (requestCode == REQUEST_CODE_WRITE_POST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User posted a new post");
            } else {
                Log.i(TAG, "Something went wrong in post result");
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void callNewsFeedListeners() {
        if (newsFeedPostsDatabaseReference != null) {

            // Removing before adding keeps the listener registered only once. Re-adding makes
            // Firebase deliver onChildAdded for every existing post again, which is why
            // addPostAndPublishIfLoaded drops an entry with the same key before adding.
            if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
            } else {
                // First load: the query and the listener are built, then attached.
                setNewsFeedPostListener();
                if (getNewsFeedPostsQuery != null) {
                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                }
            }
        }
    }

    private void getNewsFeedCount() {
        if (newsFeedPostsDatabaseReference != null) {

            // Swipe refresh stays disabled until a callback below, or a later publish, reaches an
            // end state and enables it again, so the user can't start a second refresh mid-load.
            swipeRefreshLayout.setEnabled(false);

            // Ordering does not change the child count; keepSynced keeps this location synced in
            // the local cache.
            getNewsFeedPostCount = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp");
            getNewsFeedPostCount.keepSynced(true);
            getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Three outcomes end in the same empty state: a snapshot with no value, zero
                    // children, or a size that is not positive.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            // size is set before the child listener is attached, so it is already
                            // the target when the first onChildAdded arrives.
                            size = dataSnapshot.getChildrenCount();

                            if (size > 0) {
                                callNewsFeedListeners();
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emptyText.setVisibility(View.VISIBLE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptyText.setVisibility(View.VISIBLE);
                                    swipeRefreshLayout.setEnabled(true);
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyText.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setEnabled(true);
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed count read does not show the empty text; the error message is shown
                    // as a toast instead.
                    final String message = databaseError.getMessage();
                    Log.e("NFeed Count", "DB Error Message: " + message);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setEnabled(true);
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            ToastUtil.makeToast(mActivity, message);
                        }
                    });
                }
            });
        }
    }

    private void setNewsFeedPostListener() {
        if (newsFeedPostsDatabaseReference != null) {
            // Posts arrive in created_at_timestamp order, but the enrichment reads can finish in
            // any order, so the list is still sorted before each publish.
            getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("created_at_timestamp");

            // Each added post goes through a chain of single reads: likes, then author, then
            // keywords, then networking. Only getUserNetworking puts the post into
            // newsFeedPostsList. If the author read is cancelled, or the author has no user record,
            // that post is never added.
            newsFeedPostsChildListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // A snapshot without a value is treated as an empty feed: the empty text is
                    // shown and the refresh and progress controls are reset.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        NewsFeedPosts eventNewsFeedPost;

                        eventNewsFeedPost = new NewsFeedPosts(dataSnapshot);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                            }
                        });
                        emptyText.setVisibility(View.GONE);
                        // Starts the per-post chain; nothing in onChildAdded changes size.
                        checkLikedStatus(eventNewsFeedPost);

                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setEnabled(true);
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // The changed post replaces the old entry with the same key. Only the author
                    // and a non-null image URI are copied from the old entry, so neither is
                    // fetched again. Every other field, the liked flag among them, comes from the
                    // newly built object.
                    NewsFeedPosts eventNewsFeedPosts = new NewsFeedPosts(dataSnapshot);

                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(eventNewsFeedPosts.getNewsFeedKey())) {
                            eventNewsFeedPosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                            if (newsFeedPostsList.get(i).getImageUri() != null) {
                                eventNewsFeedPosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
                            }
                            newsFeedPostsList.set(i, eventNewsFeedPosts);
                            break;
                        }
                    }

                    // The adapter is told even when no entry with that key was found in the list.
                    newsFeedPostsAdapter.changeData(eventNewsFeedPosts);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    NewsFeedPosts eventNewsFeedPosts = new NewsFeedPosts(dataSnapshot);

                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        // The entry is matched on the snapshot key. Lowering size, never below 0,
                        // keeps the publish target equal to the number of posts still expected.
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            if (size > 0) {
                                size--;
                            }
                            break;
                        }
                    }

                    // removeData receives a new object built from the removed snapshot, not the
                    // list entry that was just removed.
                    newsFeedPostsAdapter.removeData(eventNewsFeedPosts);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Errors are only logged; the progress and refresh controls are left as they
                    // are.
                    Log.e("NFeed Post", "DB Error Details: " + databaseError.getDetails());
                    Log.e("NFeed Post", "DB Error Message: " + databaseError.getMessage());
                }
            };
        }
    }

    /**
     * The post is marked liked when one of the child keys under its likes node equals the
     * signed-in user's uid. With no likes node, or an empty one, the post keeps its current liked
     * state, and the chain goes on either way. If this read is cancelled, the chain still goes on.
     */
    private void checkLikedStatus(final NewsFeedPosts actualNewsPost) {
        DatabaseReference getPostLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        // Likes are kept per post under the event's likes node, keyed by the post key.
        getPostLikesDatabaseReference = getPostLikesDatabaseReference.child(actualNewsPost.getNewsFeedKey());
        getPostLikesDatabaseReference.keepSynced(true);
        getPostLikesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If dataSnapshot is null, none of the branches runs, so the chain stops and this
                // post is never added.
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot postLike : dataSnapshot.getChildren()) {
                                // With no signed-in Firebase user, the comparison is skipped and
                                // this check leaves the liked state unchanged.
                                if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                    try {
                                        // A NullPointerException from a missing key or uid is
                                        // printed, and the loop goes on to the next like.
                                        if (postLike.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                            actualNewsPost.setLiked(true);
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            callUserDetailsListener(actualNewsPost);
                        } else {
                            callUserDetailsListener(actualNewsPost);
                        }
                    } else {
                        callUserDetailsListener(actualNewsPost);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());

                callUserDetailsListener(actualNewsPost);
            }
        });
    }

    private void callUserDetailsListener(final NewsFeedPosts actualNewsPost) {
        // Get the user details of the post's author
        Query newsFeedPostsAuthorQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), actualNewsPost.getAuthorKey());
        newsFeedPostsAuthorQuery.keepSynced(true);
        newsFeedPostsAuthorQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The snapshot key is set on the User separately, because getValue maps only
                    // the record's fields.
                    User actualUserDetails = dataSnapshot.getValue(User.class);
                    actualUserDetails.setUserKey(dataSnapshot.getKey());
                    actualNewsPost.setAuthorUser(actualUserDetails);

                    getUserKeywords(actualNewsPost);
                } else {
                    // Without an author record the post is left out, so one post fewer is
                    // expected.
                    if (size > 0) {
                        size--;
                    }
                    publishIfLoaded();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());

                // A cancelled author read is handled like a missing record: size goes down by one,
                // never below 0, and publishIfLoaded runs in case this post was the last one
                // pending.
                if (size > 0) {
                    size--;
                }
                publishIfLoaded();
            }
        });
    }

    private void getUserKeywords(final NewsFeedPosts actualNewsPost) {
        // Keyword ids are the child keys under the author's entry for this event; their values are
        // not read.
        Query keywordQuery = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), actualNewsPost.getAuthorKey());
        keywordQuery.keepSynced(true);
        keywordQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Log.e("Keywords", "User Keywords exist");

                    ArrayList<Keyword> keywordList = new ArrayList<>();
                    for (DataSnapshot keywordSnapshot : dataSnapshot.getChildren()) {
                        String keywordId = keywordSnapshot.getKey();

                        // Each id is looked up in the event's keyword list, and ids not found
                        // there are skipped. The matched Keyword is the event's own object, so
                        // setChecked(true) also marks it in the event's list, where it stays set
                        // for later posts.
                        if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                            for (Keyword actualKeyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                if (actualKeyword.getKeywordId().equals(keywordId)) {
                                    actualKeyword.setChecked(true);
                                    keywordList.add(actualKeyword);
                                    break;
                                }
                            }
                        }
                    }

                    // When keywords exist, this replaces the author's chosen keywords even if none
                    // matched, which leaves an empty list. When the read has no value, the
                    // author's keywords are left as they were.
                    actualNewsPost.getAuthorUser().setChosenKeywords(keywordList);
                    getUserNetworking(actualNewsPost);
                } else {
                    Log.e("Keywords", "No user Keywords");

                    getUserNetworking(actualNewsPost);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Keywords", databaseError.getMessage());
                Log.e("Keywords", databaseError.getDetails());

                getUserNetworking(actualNewsPost);
            }
        });
    }

    private void getUserNetworking(final NewsFeedPosts actualNewsPost) {
        // Networking data is read from the author's entry among the event's participants.
        DatabaseReference databaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).child(actualNewsPost.getAuthorKey());

        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Networking data is attached when the participant record has a "networking"
                // child; the post is added either way.
                if (dataSnapshot != null && dataSnapshot.hasChild("networking")) {
                    DataSnapshot networkingSnapshot = dataSnapshot.child("networking");
                    EventNetworking eventNetworking = new EventNetworking(networkingSnapshot);
                    // It is set on the author object, which onChildChanged later copies to the
                    // replacement post, so it is kept across changes.
                    actualNewsPost.getAuthorUser().setEventNetworking(eventNetworking);
                }

                addPostAndPublishIfLoaded(actualNewsPost);
            }

            // A cancelled read here still adds the post, without networking data.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Networking", databaseError.getMessage());
                Log.e("Networking", databaseError.getDetails());

                addPostAndPublishIfLoaded(actualNewsPost);
            }
        });
    }

    /**
     * The old entry with the same key is removed before the post is added, so a post replayed by
     * onChildAdded keeps one entry. The new entry goes to the end, and sortByTimestamp restores the
     * order.
     */
    private void addPostAndPublishIfLoaded(NewsFeedPosts post) {
        for (int i = 0; i < newsFeedPostsList.size(); i++) {
            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(post.getNewsFeedKey())) {
                newsFeedPostsList.remove(i);
                break;
            }
        }

        newsFeedPostsList.add(post);
        publishIfLoaded();
    }

    private void publishIfLoaded() {
        // Uses >= so that a list larger than the target still publishes, whether that comes from
        // posts added after the count read or from a lowered size. So each post added after the
        // first load publishes again and restarts both image passes at index 0. With size 3, the
        // first two adds do nothing and the third publishes.
        if (newsFeedPostsList.size() >= size) {
            sortByTimestamp();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setEnabled(true);
                    swipeRefreshLayout.setRefreshing(false);
                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                }
            });

            // The image passes start only after the list has been handed over, so the feed shows
            // first and images fill in as their URLs resolve.
            getStorageUrl(0);
        }
    }

    /**
     * Walks newsFeedPostsList one index at a time. Each step starts the next only after its
     * download-URL lookup succeeds or fails, so within one pass at most one lookup is in flight.
     * Posts that already have an image URI are skipped. After the last index, the author-photo
     * pass starts with getUserProfilePicture(0).
     */
    private void getStorageUrl(final int count) {
        try {
            if (newsFeedPostsList.get(count).getImageUri() == null) {
                final NewsFeedPosts actualNewsFeedPosts = newsFeedPostsList.get(count);

                // A missing file, or any other storage error, goes to the failure listener, which
                // just moves on to the next index.
                storageReference.child(actualNewsFeedPosts.getNewsFeedKey() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri imagePath) {
                        if (imagePath != null) {
                            actualNewsFeedPosts.setImageUri(imagePath);
                        }

                        // The post is replaced in place with its new URI, so later posts keep their
                        // indices. The order is fixed by the sort in the profile pass.
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPosts.getNewsFeedKey())) {
                                newsFeedPostsList.set(i, actualNewsFeedPosts);
                                break;
                            }
                        }

                        // If the entry is gone from the list, for example after a refresh cleared
                        // it, the post is appended again.
                        if (!newsFeedPostsList.contains(actualNewsFeedPosts)) {
                            newsFeedPostsList.add(actualNewsFeedPosts);
                        }
                        if (count + 1 < newsFeedPostsList.size()) {
                            getStorageUrl(count + 1);
                        } else {
                            getUserProfilePicture(0);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failed lookup leaves the post's image URI null, so a later pass tries
                        // it again.
                        if (count + 1 < newsFeedPostsList.size()) {
                            getStorageUrl(count + 1);
                        } else {
                            getUserProfilePicture(0);
                        }
                    }
                });
            } else {
                if (count + 1 < newsFeedPostsList.size()) {
                    getStorageUrl(count + 1);
                } else {
                    getUserProfilePicture(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (count + 1 < newsFeedPostsList.size()) {
                getStorageUrl(count + 1);
            } else {
                getUserProfilePicture(0);
            }
        }
    }

    /**
     * Second pass. For each post whose author has no image URL, the author's photo URL is looked
     * up in storage, one post at a time. After each lookup, success or failure, the post is moved
     * to the end, the list is re-sorted and republished, and the pass goes on to count + 1. Posts
     * with no author object, or whose author already has a URL, are skipped without a republish.
     */
    private void getUserProfilePicture(final int count) {
        try {
            if (count < newsFeedPostsList.size()) {
                final NewsFeedPosts actualNewsFeedPost = newsFeedPostsList.get(count);
                if (actualNewsFeedPost.getAuthorUser() != null && actualNewsFeedPost.getAuthorUser().getImageUrl() == null) {
                    // The photo location is derived from the author key, not from the post.
                    StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), actualNewsFeedPost.getAuthorKey()).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (uri != null) {
                                // A null URI leaves the author's imageUrl null, so a later pass
                                // looks it up again.
                                actualNewsFeedPost.getAuthorUser().setImageUrl(uri);
                            }

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    // Removing and re-adding puts the post at the end, and
                                    // sortByTimestamp then moves it back. So when all timestamps
                                    // are present and distinct, index count + 1 still names the
                                    // next unvisited post.
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedPostsList.add(actualNewsFeedPost);
                            // Both branches sort and publish; only the first goes on with the
                            // pass. The size is checked after the re-add, so reaching the last
                            // index ends the pass.
                            if (count + 1 < newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getUserProfilePicture(count + 1);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // A failed lookup goes through the same move, sort and publish, so one
                            // missing photo does not stop the pass.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsFeedPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedPostsList.add(actualNewsFeedPost);
                            if (count + 1 < newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getUserProfilePicture(count + 1);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            }
                        }
                    });
                } else if (count + 1 < newsFeedPostsList.size()) {
                    // Nothing to load for this post, continue with the next one
                    getUserProfilePicture(count + 1);
                }
            }
        } catch (Exception e) {
            // An exception ends the pass for this and all later posts; it is only printed.
            e.printStackTrace();
        }
    }

    private void sortByTimestamp() {
        try {
            // Sort the news feed posts by timestamp, newest first
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts newsFeedPosts1, NewsFeedPosts newsFeedPosts2) {
                    if (newsFeedPosts1 != null && newsFeedPosts2 != null) {
                        if (newsFeedPosts1.getTimestamp() != null && newsFeedPosts2.getTimestamp() != null) {
                            // The arguments are swapped in compareTo to get newest first. With
                            // timestamps 200 and 100, comparing 200 to 100 calls
                            // 100.compareTo(200), which is negative, so 200 sorts first. A null
                            // post or timestamp on either side compares as 0.
                            return newsFeedPosts2.getTimestamp().compareTo(newsFeedPosts1.getTimestamp());
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            // The exception is printed, and callers go on publishing the list as it stands.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request codes 2 and 3 are handled, and other codes are ignored. An empty
        // grantResults array counts as denied in both.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil permissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissionUtil.isPermissionGranted();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            case 3:
                // Code 3 reacts only to denial, with the same toast as code 2.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;

        }
    }
}
