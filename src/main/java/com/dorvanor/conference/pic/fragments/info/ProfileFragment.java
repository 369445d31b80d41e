/*
 * Shows the signed-in participant's own profile: name, position, contact fields, social links,
 * chosen topics, photo, leaderboard points and their own posts from the event feed. onCreateView
 * binds the views, resolves the database and storage references and fills the static fields
 * through setProfileDetails from the application's cached current user. onStart clears the post
 * list and starts two one-time Firebase reads, one counting the user's posts into `size` and one
 * loading points. Posts then flow through a chain: a child listener delivers each post,
 * checkLikedStatus marks likes and adds it to newsFeedPostsList, and once the list holds `size`
 * posts getNewsfeedImagesUrl walks it index by index, fetching image URLs and republishing the
 * sorted list after each step. Editing goes through EditProfileActivity, and onActivityResult
 * reloads the user and photo URL before redrawing; onStop detaches the child listener and clears
 * the cache directory.
 */
package com.dorvanor.conference.pic.fragments.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.info.EditProfileActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventParticipantPoints;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Almost all state lives in fields shared by the Firebase callbacks below. newsFeedPostsList, size
 * and eventUser are read and rewritten by several listeners, so changing one step of the post
 * chain affects the others.
 */
public class ProfileFragment extends ThemedFragment {

    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Passed to startActivityForResult for the edit screen and matched in onActivityResult;
     * results with any other request code are ignored there.
     */
    public static final int REQUEST_CODE_UPDATE_PROFILE = 1;

    private ImageView mProfilePhotoImage;
    private TextView mUserNameText;
    private TextView mPointsEarnedText;
    /**
     * These EditTexts are only written by this fragment (in setProfileDetails) and never read
     * back, so they act as display fields.
     */
    private EditText mPositionEditText;
    private EditText mEmailAddressEditText;
    private EditText mMobileNumberEditText;

    private FrameLayout mScanMyQrCodeLayout;
    private Button mScanMyQrCodeButton;
    private LinearLayout layoutProfilePoints;
    private LinearLayout layoutPosts;

    /**
     * Resolved in onCreateView from the event id in preferences; it stays null if that try block
     * throws, and getProfilePoints then shows "0".
     */
    private DatabaseReference eventParticipantPointsDatabaseReference;

    private ImageButton mFacebookLinkImageButton;
    private ImageButton mTwitterLinkImageButton;
    private ImageButton mInstagramLinkImageButton;
    private ImageButton mLinkedinLinkImageButton;
    private TextView mNoSocialMediaMessageText;
    private TextView mTopicsInterestedText;
    private View layoutInterestedTopics;

    //For newsfeed
    private List<NewsFeedPosts> newsFeedPostsList;
    /**
     * Spinner and empty-state text are toggled together: spinner visible while posts load, empty
     * text when the count query finds nothing or fails.
     */
    private ProgressBar progressBarPosts;
    private TextView textViewEmptyStateText;
    /**
     * Resolved in onCreateView; when null, getNewsFeedCount does nothing, so the post section
     * shows neither posts nor the empty state.
     */
    private DatabaseReference newsFeedPostsDatabaseReference;
    /**
     * Storage folder for post images; getNewsfeedImagesUrl looks each image up as the post key
     * plus ".jpg".
     */
    private StorageReference storageReference;
    private StorageReference profilePictureStorageReference;
    /**
     * The adapter gets the whole working list through setData after each sort; changeData and
     * removeData are used only for single live edits.
     */
    private ProfileNewsFeedAdapter newsFeedPostsAdapter;
    private RecyclerView mProfilePostsRecyclerView;
    /**
     * Created once by setNewsFeedPostListener and reused on later onStart calls; onStop detaches
     * it from getNewsFeedPostsQuery.
     */
    private ChildEventListener newsFeedPostsChildListener;
    private Query getNewsFeedPostsQuery;

    /**
     * Kept in a field so the runnable that updates mPointsEarnedText can read the total after the
     * callback returns.
     */
    private LeaderboardEntryObject leaderboardEntryObject;

    /**
     * The profile being shown, taken from the application's current user; its user key is
     * overwritten with the Firebase uid and compared against post author keys.
     */
    private User eventUser;

    /**
     * Captured in onCreateView and used by every callback for runOnUiThread and preferences, so it
     * must be set before onStart runs.
     */
    private Activity mActivity;

    /**
     * Shown while a refreshed profile loads after editing; setProfileDetails dismisses it at the
     * end of every redraw.
     */
    private ProgressDialog updatingProgressDialog;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on every view creation so returning to this fragment restores its toolbar title.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_profile), false);

        // Needed for onCreateOptionsMenu to be called and the edit item to appear.
        setHasOptionsMenu(true);

        mActivity = getActivity();

        eventUser = ConferenceApplication.getInstance().getCurrentUser();

        // The user key is only overwritten when a Firebase user exists; otherwise eventUser keeps
        // whatever key the cached user had, and the post and points code that reads it may fail.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        }

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Created but not shown here; setProfileDetails calls dismiss at its end, which has no
        // visible effect on this first pass.
        updatingProgressDialog = UiUtil.initializeProgressDialog(mActivity, "Loading Updated Profile...");
        layoutInterestedTopics = view.findViewById(R.id.layout_interested_topics);
        mProfilePhotoImage = view.findViewById(R.id.image_profile_photo);

        mUserNameText = view.findViewById(R.id.text_user_name);

        mPointsEarnedText = view.findViewById(R.id.text_points_earned);
        mPositionEditText = view.findViewById(R.id.edit_text_position);
        mEmailAddressEditText = view.findViewById(R.id.edit_text_email);
        mMobileNumberEditText = view.findViewById(R.id.edit_text_mobile_number);
        mScanMyQrCodeLayout = view.findViewById(R.id.layout_scan_my_qr);
        mScanMyQrCodeButton = view.findViewById(R.id.button_scan_my_qr_code);
        // Opens the QR-code fragment through the navigation helper; it reads no profile data
        // itself.
        mScanMyQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProfileQrCodeFragment fragment = ViewProfileQrCodeFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), fragment);
            }
        });

        layoutProfilePoints = view.findViewById(R.id.layout_profile_points);
        layoutPosts = view.findViewById(R.id.linear_layout_posts);

        mFacebookLinkImageButton = view.findViewById(R.id.image_button_facebook_link);
        mTwitterLinkImageButton = view.findViewById(R.id.image_button_twitter_link);
        mInstagramLinkImageButton = view.findViewById(R.id.image_button_instagram_link);
        mLinkedinLinkImageButton = view.findViewById(R.id.image_button_linkedin_link);
        mNoSocialMediaMessageText = view.findViewById(R.id.text_empty_social_media_placeholder);
        mTopicsInterestedText = view.findViewById(R.id.text_interested_topics);

        progressBarPosts = view.findViewById(R.id.progress_bar_posts);
        textViewEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        mProfilePostsRecyclerView = view.findViewById(R.id.recycler_view_profile_posts);
        // Turns off nested scrolling for the posts list so it takes no part in nested scroll
        // handling with the enclosing layout.
        mProfilePostsRecyclerView.setNestedScrollingEnabled(false);

        newsFeedPostsAdapter = new ProfileNewsFeedAdapter(mActivity);
        // The working list is separate from the adapter's data; posts are collected here first and
        // handed over with setData once sorted.
        newsFeedPostsList = new ArrayList<>();
        mProfilePostsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mProfilePostsRecyclerView.setAdapter(newsFeedPostsAdapter);

        // Reference setup and setProfileDetails share one try block, so any exception leaves later
        // references null and the profile fields partly or wholly unfilled; later methods test the
        // references for null before use.
        try {
            // The storage path uses the event id from the application's event object, while the
            // two database paths below use the event id saved in preferences.
            storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            newsFeedPostsDatabaseReference = DatabaseTablesHelper
                    .getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

            eventParticipantPointsDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));

            setProfileDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The "Loading..." placeholder stays until getProfilePoints, started from onStart,
        // replaces it; a cancelled points read leaves it showing.
        if (ConstantsHelper.getPrefsLeaderboardEnabled(mActivity)) {
            mPointsEarnedText.setText("Loading...");
            layoutProfilePoints.setVisibility(View.VISIBLE);
        } else {
            layoutProfilePoints.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The resolveActivity check means a tap does nothing when no installed app can handle the URI,
     * instead of startActivity throwing ActivityNotFoundException.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Copies eventUser into every profile view; called once from onCreateView and again after an
     * edit refresh, and always ends by closing the progress dialog.
     */
    private void setProfileDetails() {
        String finalName = eventUser.getFirstName() + " " + eventUser.getLastName();
        // Each run of tabs, newlines or carriage returns becomes one space, so "Ann\n\nLee" plus "
        // Smith" shows as "Ann Lee Smith".
        mUserNameText.setText(finalName.replaceAll("[\\t\\n\\r]+", " "));
        // getPosition must not return null here because isEmpty is called on it. Position
        // "Engineer" and company "Acme" give "Engineer at Acme"; an empty position shows only the
        // company.
        if (!eventUser.getPosition().isEmpty()) {
            mPositionEditText.setText(eventUser.getPosition() + " at " + eventUser.getCompany());
        } else {
            mPositionEditText.setText(eventUser.getCompany());
        }
        mEmailAddressEditText.setText(eventUser.getEmail());
        mMobileNumberEditText.setText(eventUser.getContactNumber());

        // Each social button is shown only for a non-empty id. Its click listener reads eventUser
        // when tapped, so after a refresh it uses the newer user object.
        if (eventUser.getFacebookId() != null &&
                eventUser.getFacebookId().length() > 0) {
            mFacebookLinkImageButton.setVisibility(View.VISIBLE);
            mFacebookLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Facebook id is appended to the site root; Twitter and Instagram below
                    // are built the same way from their handles.
                    openWebPage("https://www.facebook.com/" + eventUser.getFacebookId());
                }
            });
        } else {
            mFacebookLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getTwitterScreenName() != null &&
                eventUser.getTwitterScreenName().length() > 0) {
            mTwitterLinkImageButton.setVisibility(View.VISIBLE);
            mTwitterLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://twitter.com/" + eventUser.getTwitterScreenName());
                }
            });
        } else {
            mTwitterLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getInstagramUsername() != null &&
                eventUser.getInstagramUsername().length() > 0) {
            mInstagramLinkImageButton.setVisibility(View.VISIBLE);
            mInstagramLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://www.instagram.com/" + eventUser.getInstagramUsername());
                }
            });
        } else {
            mInstagramLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getLinkedinId() != null &&
                eventUser.getLinkedinId().length() > 0) {
            mLinkedinLinkImageButton.setVisibility(View.VISIBLE);
            mLinkedinLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other three, the LinkedIn value is opened as given, so it has to
                    // hold a full URL for the intent to resolve.
                    openWebPage(eventUser.getLinkedinId());
                }
            });
        } else {
            mLinkedinLinkImageButton.setVisibility(View.GONE);
        }

        // This test depends on the four visibility calls just above, so the placeholder appears
        // only when none of the four buttons was made visible.
        if (mFacebookLinkImageButton.getVisibility() == View.GONE &&
                mTwitterLinkImageButton.getVisibility() == View.GONE &&
                mInstagramLinkImageButton.getVisibility() == View.GONE &&
                mLinkedinLinkImageButton.getVisibility() == View.GONE) {
            mNoSocialMediaMessageText.setVisibility(View.VISIBLE);
        } else {
            mNoSocialMediaMessageText.setVisibility(View.GONE);
        }

        Log.d(TAG, "Event user chosen keywords: " + String.valueOf(eventUser.getChosenKeywords()));

        // When the keyword list is null or empty the text keeps whatever it held before, including
        // a previous refresh's topics.
        if (eventUser.getChosenKeywords() != null && eventUser.getChosenKeywords().size() > 0) {
            // Cleared first because the loop below builds on the view's current text, which on a
            // refresh would still hold the old list.
            mTopicsInterestedText.setText("");
            for (Keyword keyword : eventUser.getChosenKeywords()) {
                Log.e("Profile", "Keyword: " + keyword.getName());
                // Only checked keywords are listed: A checked, B unchecked and C checked give "A,
                // C".
                if (keyword.isChecked()) {
                    if (mTopicsInterestedText.getText().length() > 0) {
                        mTopicsInterestedText.setText(mTopicsInterestedText.getText() + ", " + keyword.getName());
                    } else {
                        mTopicsInterestedText.setText(keyword.getName());
                    }
                }
            }

            // A non-empty keyword list with nothing checked leaves the text blank, which is
            // replaced by this fallback.
            if (mTopicsInterestedText.getText().toString().trim().isEmpty()) {
                mTopicsInterestedText.setText("No Interested Topics");
            }

        }

        // The topics section is hidden when the event's keyword list is null or empty, whatever
        // the user chose; if the application instance or event is null it stays visible.
        if (ConferenceApplication.getInstance() != null &&
                ConferenceApplication.getInstance().getEvent() != null &&
                ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null &&
                        ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0) ||
                        ConferenceApplication.getInstance().getEvent().getEventKeywords() == null)) {
            layoutInterestedTopics.setVisibility(View.GONE);
        } else {
            layoutInterestedTopics.setVisibility(View.VISIBLE);
        }

        // With a null image URL nothing is loaded and the ImageView keeps its current drawable.
        if (eventUser.getImageUrl() != null) {
            UiUtil.loadImageCircle(mActivity,
                    eventUser.getImageUrl(),
                    R.drawable.img_profile_placeholder_large,
                    mProfilePhotoImage,
                    eventUser.getImageOrientation());

        }

        // Closes the dialog opened by onActivityResult; because setProfileDetails runs on both
        // success and failure of the photo lookup, the dialog is always closed.
        updatingProgressDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_profile, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is handled; returning false for others lets the activity or other
        // fragments handle them.
        int id = item.getItemId();

        switch (id) {
            case R.id.item_edit_profile:
                Intent editIntent = EditProfileActivity.newIntent(getContext());

                Bundle bundle = new Bundle();
                bundle.putBoolean("from_fragment_object", true);
                editIntent.putExtras(bundle);

                // Started from the fragment, not the activity, so the result is delivered to this
                // fragment's onActivityResult with REQUEST_CODE_UPDATE_PROFILE.
                startActivityForResult(editIntent, REQUEST_CODE_UPDATE_PROFILE);
                // The cast requires the host to be an AppCompatActivity; any other host throws
                // ClassCastException here.
                AnimationUtil.slideToTopTransition((AppCompatActivity) getActivity());
                return true;

            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "In onActivityResult(...)");

        // Any result other than RESULT_OK, including cancel, only logs and keeps the profile as
        // shown.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_UPDATE_PROFILE:
                    if (ConferenceApplication.getInstance() != null
                            && ConferenceApplication.getInstance().getFirebaseUser() != null
                            && ConferenceApplication.getInstance().getCurrentUser() != null) {
                        // Refreshes only when the shown user is the signed-in user. getUserKey
                        // must be non-null here, which holds when onCreateView found a Firebase
                        // user.
                        if (eventUser.getUserKey()
                                .equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                            //Refresh data.
                            updatingProgressDialog.show();

                            // Replacing the field means the social click listeners set earlier now
                            // read the updated user.
                            eventUser = ConferenceApplication.getInstance().getCurrentUser();
                            eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());

                            // Fetches the download URL of the user's picture in storage; success
                            // updates both eventUser and the application's cached user, and
                            // failure keeps the previous URL.
                            StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventUser.getUserKey())
                                    .getDownloadUrl()
                                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            if (task.isSuccessful()) {
                                                eventUser.setImageUrl(task.getResult());
                                                ConferenceApplication.getInstance().setCurrentUser(eventUser);
                                            }
                                            setProfileDetails();
                                        }

                                    });
                        }
                    }
                    break;
            }
        } else {
            Log.i(TAG, "User did not update profile");
        }
    }

    /**
     * Number of posts the count query found; checkLikedStatus holds back the first display until
     * the list reaches it. Reset to 0 on every start and never lowered when posts are removed.
     */
    long size = 0;

    @Override
    public void onStart() {
        super.onStart();
        size = 0;

        if (newsFeedPostsList != null) {
            newsFeedPostsList.clear();
        }

        if (newsFeedPostsAdapter != null) {
            newsFeedPostsAdapter.clearData();
        }

        // The count query runs first and attaches the child listener only when it finds posts, so
        // with the feature off no post queries are made.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mActivity)) {
            getNewsFeedCount();
            layoutPosts.setVisibility(View.VISIBLE);
        } else {
            layoutPosts.setVisibility(View.GONE);
        }

        if (ConstantsHelper.getPrefsLeaderboardEnabled(mActivity)) {
            getProfilePoints();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Matches the remove-then-add in getNewsFeedCount, so at most one registration of the
        // child listener is active while started.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }

        // The whole cache directory is deleted whenever the activity stops, except during a
        // configuration change such as rotation.
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }

        // Dismissed so the dialog does not stay open after the fragment stops.
        if (updatingProgressDialog != null) {
            updatingProgressDialog.dismiss();
        }
    }

    /**
     * Deletes depth-first: plain files first, then each subdirectory after its contents, then the
     * given file itself. Only the last delete's result is returned; failures on children are
     * ignored, and a null listFiles result skips the children.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }

        return file.delete();
    }

    /**
     * Kept in a field; it is created again on each getNewsFeedCount call with the current uid.
     */
    private Query getNewsFeedPostCount;

    /**
     * Reads once every post whose author_id equals the signed-in uid, sets size to their count,
     * then attaches the child listener that loads them one by one. Calls getUid without a null
     * check, so it requires a signed-in Firebase user.
     */
    private void getNewsFeedCount() {
        if (newsFeedPostsDatabaseReference != null) {
            getNewsFeedPostCount = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            // keepSynced makes the Firebase client keep this query's data cached locally and up to
            // date.
            getNewsFeedPostCount.keepSynced(true);
            getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            // The list is built only to count the posts, so size equals the number
                            // of children: three matching posts give size 3.
                            List<NewsFeedPosts> newsFeedPostsCount = new ArrayList<>();
                            for (DataSnapshot eachDSnapshot : dataSnapshot.getChildren()) {
                                NewsFeedPosts temp = new NewsFeedPosts(eachDSnapshot);
                                newsFeedPostsCount.add(temp);
                            }

                            size = newsFeedPostsCount.size();

                            if (size > 0) {
                                // Removing before adding keeps a single registration when onStart
                                // runs again with the listener already created.
                                if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                                    getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                                } else {
                                    setNewsFeedPostListener();
                                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                                }
                            } else {
                                // No posts, no value or a cancelled read all end the same way:
                                // spinner hidden and empty-state text shown.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewEmptyStateText.setVisibility(View.VISIBLE);
                                        progressBarPosts.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewEmptyStateText.setVisibility(View.VISIBLE);
                                    progressBarPosts.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewEmptyStateText.setVisibility(View.VISIBLE);
                                progressBarPosts.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "DB Error Message: " + databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                            progressBarPosts.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the query and child listener used for loading posts; it must run before
     * addChildEventListener is called with them, as getNewsFeedCount does.
     */
    private void setNewsFeedPostListener() {
        // Same filter as the count query, so the listener delivers the same posts that size
        // counted.
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("author_id")
                .equalTo(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        newsFeedPostsChildListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    final NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                    // Posts are kept only when their author key equals eventUser's key, which
                    // onCreateView set to the same uid the query filters on.
                    if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                        newsFeedPosts.setAuthorUser(eventUser);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.VISIBLE);
                                textViewEmptyStateText.setVisibility(View.GONE);
                            }
                        });
                        textViewEmptyStateText.setVisibility(View.GONE);
                        // The post is not added to the list here; checkLikedStatus adds it once
                        // its like read completes.
                        checkLikedStatus(newsFeedPosts);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarPosts.setVisibility(View.GONE);
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A changed post replaces the entry with the same key. The image URI is copied
                // from the old entry when it has one so an edit does not drop an image already
                // fetched; changeData is called even when no entry matched.
                final NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    newsFeedPosts.setAuthorUser(eventUser);
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            newsFeedPosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                            if (newsFeedPostsList.get(i).getImageUri() != null) {
                                newsFeedPosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
                            }
                            newsFeedPostsList.set(i, newsFeedPosts);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.changeData(newsFeedPosts);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removes the post from both the list and the adapter; size is not lowered, so
                // later additions compare against the old count.
                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.removeData(newsFeedPosts);
                }
            }

            // Moves are ignored because display order comes from sortByTimestamp, not from
            // database order.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Pfeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("Pfeed Post", "DB Error Message: " + databaseError.getMessage());
            }

        };
    }

    /**
     * Reads the post's likes once and marks it liked when one like key equals the signed-in uid.
     * All three non-null branches then replace any entry with the same key by appending the post;
     * only the branch with children can set liked. A null snapshot or a cancelled read never adds
     * the post, so the list may not reach size.
     */
    private void checkLikedStatus(final NewsFeedPosts newsFeedPosts) {
        DatabaseReference likeDbRef = DatabaseTablesHelper
                .getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance()
                        .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId())
                .child(newsFeedPosts.getNewsFeedKey());
        likeDbRef.keepSynced(true);
        likeDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot likedSnapshot : dataSnapshot.getChildren()) {
                                if (likedSnapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                    newsFeedPosts.setLiked(true);
                                }
                            }
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(newsFeedPosts);
                            // Like reads finish in any order. With size 3 the first two
                            // completions only add to the list; the third sorts, shows the list
                            // and starts the image chain. A post added later (list 4, size 3)
                            // republishes and restarts the chain from index 0.
                            if (newsFeedPostsList.size() >= size) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                // get image url for each of the post
                                getNewsfeedImagesUrl(0);
                            }
                        } else {
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(newsFeedPosts);
                            if (newsFeedPostsList.size() >= size) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                // get image url for each of the post
                                getNewsfeedImagesUrl(0);
                            }
                        }
                    } else {
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        newsFeedPostsList.add(newsFeedPosts);
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarPosts.setVisibility(View.GONE);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            // get image url for each of the post
                            getNewsfeedImagesUrl(0);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Fetches the image URL for the post at index i, one request at a time. On success or failure
     * the post is moved to the end, the list is re-sorted and republished, and the method calls
     * itself for i + 1 until the last index. With three posts the calls run for 0, 1, 2 and stop
     * after 2.
     */
    private void getNewsfeedImagesUrl(final int i) {
        try {
            final NewsFeedPosts newsPost = newsFeedPostsList.get(i);
            // Each post's image is expected at the post key plus ".jpg" in the event's storage
            // folder; a missing file triggers the failure listener.
            storageReference.child(newsPost.getNewsFeedKey() + ".jpg")
                    .getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // The URI is set only on success; on failure the post keeps any image
                            // URI it already had.
                            if (uri != null) {
                                newsPost.setImageUri(uri);
                            }

                            // This loop's i is local to the loop; after it, i again means the
                            // method's argument, which picks the next index.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            // Remove-then-append followed by the sort puts the post back in
                            // timestamp order, so index i + 1 still refers to the next post in
                            // sorted order.
                            newsFeedPostsList.add(newsPost);
                            if ((i + 1) < newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getNewsfeedImagesUrl(i + 1);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The failure path keeps the post and moves on, so one missing image
                            // does not stop the rest of the chain.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }

                            newsFeedPostsList.add(newsPost);
                            if ((i + 1) < newsFeedPostsList.size()) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getNewsfeedImagesUrl(i + 1);
                            } else {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception while starting the request, such as an index past the end after posts
            // were removed, skips that post and carries on or finishes the same way.
            e.printStackTrace();
            if ((i + 1) < newsFeedPostsList.size()) {
                sortByTimestamp();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
                getNewsfeedImagesUrl(i + 1);
            } else {
                sortByTimestamp();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
            }
        }

    }

    /**
     * Sorts newest first by comparing o2 with o1: timestamps 100, 300, 200 become 300, 200, 100. A
     * null post or timestamp counts as equal to anything; Collections.sort is stable, so such
     * entries keep their relative order among equals.
     */
    private void sortByTimestamp() {
        try {
            //sort data, newest first
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTimestamp() != null && o2.getTimestamp() != null) {
                            return o2.getTimestamp().compareTo(o1.getTimestamp());
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads once all point records under the user's key, builds a leaderboard entry from them and
     * shows its total. A null reference, missing data or no children all show "0"; a cancelled
     * read leaves "Loading...".
     */
    private void getProfilePoints() {
        //get the user's points from the database
        if (eventParticipantPointsDatabaseReference != null) {
            Query getPointCount = eventParticipantPointsDatabaseReference.child(eventUser.getUserKey());
            getPointCount.keepSynced(true);
            getPointCount.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<EventParticipantPoints> eachUserPoints = new ArrayList<>();
                            for (DataSnapshot eachDsnapshot : dataSnapshot.getChildren()) {
                                // Parse activity points into model class
                                EventParticipantPoints tempPointsObject
                                        = new EventParticipantPoints(eachDsnapshot, eventUser.getUserKey());
                                eachUserPoints.add(tempPointsObject);
                            }

                            leaderboardEntryObject = new LeaderboardEntryObject(eachUserPoints);
                            leaderboardEntryObject.setEventUser(eventUser);

                            // A positive total is shown as is, so 45 shows as "45"; zero or a
                            // negative total shows "0".
                            if (leaderboardEntryObject.getTotalEventUserPoints() > 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText(Long.toString(leaderboardEntryObject.getTotalEventUserPoints()));
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText("0");
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPointsEarnedText.setText("0");
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPointsEarnedText.setText("0");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPointsEarnedText.setText("0");
                }
            });
        }
    }
}
