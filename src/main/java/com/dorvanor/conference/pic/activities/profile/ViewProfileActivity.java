/*
 * Shows one conference participant's profile: name, position, contact details, social links,
 * interest keywords, leaderboard points and the participant's own news-feed posts. For another
 * participant it also offers a favorite toggle and a private note. onCreate reads the User from
 * the intent extras, binds views and decides what is visible from the networking preference and
 * from whether the profile belongs to the signed-in user. onStart reloads points and posts each
 * time the screen becomes visible. Posts load in a chain: getNewsFeedCount learns the post count
 * into size, a child listener passes each post to checkLikedStatus, and once newsFeedPostsList
 * reaches size the list is sorted, shown and walked by getNewsfeedImagesUrl to resolve image URLs.
 * newsFeedPostsList, size and the adapter are shared by all these callbacks, while
 * writeToFavorites changes the favorites node optimistically, guarded by isWritingFavorite.
 */
package com.dorvanor.conference.pic.activities.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.info.EditProfileActivity;
import com.dorvanor.conference.pic.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.ExifUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.EventParticipantPoints;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Requires a User parcelable under USER_OBJECT in the launching intent, because onCreate
 * dereferences eventUser without a null check. The event, the Firebase user and the database and
 * storage roots all come from the ConferenceApplication singleton.
 */
public class ViewProfileActivity extends AppCompatActivity {

	//region Constants
	public static final String TAG = ViewProfileActivity.class.getSimpleName();
	/**
	 * Request code for EditProfileActivity; an OK result reloads the signed-in user's own profile
	 * from ConferenceApplication.
	 */
	public static final int REQUEST_CODE_UPDATE_FILTERS = 1;
	/**
	 * Request code for WriteNoteActivity; an OK result carries the edited note under the "notes"
	 * extra.
	 */
	public static final int REQUEST_WRITE_NOTE = 2;

	/**
	 * Extras key for the User parcelable, shared by newIntent, the QR button and onCreate.
	 */
	public static final String USER_OBJECT = "user_object";
	public static final String IS_TAGGED = "is_tagged";

	//endregion

	//region Member Variables

	private Context mContext;
	/**
	 * Kept from onCreateOptionsMenu so writeToFavorites can swap the heart icon on item 0; it is
	 * null until the menu is built, hence the null checks wherever it is used.
	 */
	private Menu menu;
	private Toolbar mToolbar;
	private TextView mToolbarNormalTitleTextView;
	private TextView mToolbarCenterTitleTextView;

	// user views
	private FrameLayout frameLayoutQR;
	private LinearLayout layoutPosts;
	private LinearLayout layoutWriteNotes;
	private FrameLayout layoutWriteNoteButton;
	private FrameLayout layoutContactNumber;
	private FrameLayout layoutEmail;
	private View layoutInterestedTopics;
	private LinearLayout layoutProfilePoints;

	// content views
	private ImageView mProfilePhotoImage;
	private TextView mPointsEarnedText;
	private TextView mUserNameText;
	private EditText mPositionEditText;
	private EditText mEmailAddressEditText;
	private EditText mMobileNumberEditText;
	private LinearLayout mLinearLayoutSocialMediaDetails;
	private ImageButton mFacebookLinkImageButton;
	private ImageButton mTwitterLinkImageButton;
	private ImageButton mInstagramLinkImageButton;
	private ImageButton mLinkedinLinkImageButton;
	private Button mScanMyQrCodeButton;
	private Button btnWriteNote;
	private TextView textViewNote;
	private Button viewContactNumberButton;
	private Button viewEmailButton;
	private TextView mTopicsInterestedText;
	private RecyclerView mProfilePostsRecyclerView;
	private ProfileNewsFeedAdapter newsFeedPostsAdapter;
	/**
	 * Working list filled by several asynchronous callbacks; entries are deduplicated by post key
	 * in most paths, and the list is sorted before each hand-off to the adapter through setData.
	 */
	private List<NewsFeedPosts> newsFeedPostsList;
	private ProgressBar progressBarPosts;
	private TextView textViewEmptyStateText;

	// data objects
	private User eventUser;
	/**
	 * Built in getProfilePoints from the points children so that it can total them.
	 */
	private LeaderboardEntryObject leaderboardEntryObject;

	// databaase objects
	private DatabaseReference eventParticipantFavoritesDatabaseReference;
	private DatabaseReference eventParticipantPointsDatabaseReference;
	private DatabaseReference newsFeedPostsDatabaseReference;
	/**
	 * Created once by setNewsFeedPostListener and then reused: onStop and onDestroy detach its
	 * listener, and getNewsFeedCount reattaches it on the next start.
	 */
	private Query getNewsFeedPostsQuery;
	/**
	 * Same filter as getNewsFeedPostsQuery, but read only once to count the posts before the live
	 * listener is attached.
	 */
	private Query getNewsFeedPostCount;
	private ChildEventListener newsFeedPostsChildListener;

	// storage objects
	private StorageReference profilePictureStorageReference;
	/**
	 * Storage folder of the event's post images; it stays null if the lookup in onCreate throws,
	 * and getNewsfeedImagesUrl then falls into its catch branch.
	 */
	private StorageReference storageReference;

	// other variables
	private Boolean isWritingFavorite = false;
	private Boolean isStop = false;
	/**
	 * Number of this user's posts found by getNewsFeedCount; display waits until newsFeedPostsList
	 * holds at least this many. Example: size 3, so the first two posts added stay hidden and the
	 * third triggers sort and display. onStart resets it to 0.
	 */
	long size = 0;

	//endregion

	//region Methods - Life Cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_profile);

		mContext = ViewProfileActivity.this;

		// With no extras, eventUser stays null and the later calls on it throw.
		if (getIntent().getExtras() != null) {
			eventUser = getIntent().getExtras().getParcelable(USER_OBJECT);
		}

		// Any failure, such as a missing event or signed-in user, leaves the favorites reference
		// null; the favorites read and writes check for null before using it.
		try {
			eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// setup toolbar
		mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
		mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
		mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
		// An empty title in normal mode clears both toolbar title views.
		setToolbarTitle("", false);

		// setup views
		layoutInterestedTopics = (View) findViewById(R.id.layout_interested_topics);
		layoutProfilePoints = (LinearLayout) findViewById(R.id.layout_profile_points);
		layoutPosts = (LinearLayout) findViewById(R.id.linear_layout_posts);
		mPointsEarnedText = (TextView) findViewById(R.id.text_points_earned);
		mProfilePhotoImage = (ImageView) findViewById(R.id.image_profile_photo);
		mUserNameText = (TextView) findViewById(R.id.text_user_name);
		mPositionEditText = (EditText) findViewById(R.id.edit_text_position);
		mEmailAddressEditText = (EditText) findViewById(R.id.edit_text_email);
		mMobileNumberEditText = (EditText) findViewById(R.id.edit_text_mobile_number);
		frameLayoutQR = (FrameLayout) findViewById(R.id.layout_qr);
		mScanMyQrCodeButton = (Button) findViewById(R.id.button_scan_my_qr_code);
		// Passes the same User on to the QR code screen under the same extras key.
		mScanMyQrCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ViewProfileQrCodeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable(USER_OBJECT, eventUser);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		layoutEmail = (FrameLayout) findViewById(R.id.layout_email);
		layoutContactNumber = (FrameLayout) findViewById(R.id.layout_mobile_number);
		mLinearLayoutSocialMediaDetails = (LinearLayout) findViewById(R.id.linear_layout_social_media_accounts_details);
		mFacebookLinkImageButton = (ImageButton) findViewById(R.id.image_button_facebook_link);
		mTwitterLinkImageButton = (ImageButton) findViewById(R.id.image_button_twitter_link);
		mInstagramLinkImageButton = (ImageButton) findViewById(R.id.image_button_instagram_link);
		mLinkedinLinkImageButton = (ImageButton) findViewById(R.id.image_button_linkedin_link);

		layoutWriteNotes = (LinearLayout) findViewById(R.id.layout_write_notes);
		layoutWriteNoteButton = (FrameLayout) findViewById(R.id.layout_write_note_button);
		btnWriteNote = (Button) findViewById(R.id.button_write_note);
		textViewNote = (TextView) findViewById(R.id.text_user_notes);
		viewContactNumberButton = (Button) findViewById(R.id.button_view_contact_number);
		viewEmailButton = (Button) findViewById(R.id.button_view_email);

		// The button and the note text both open WriteNoteActivity with the current note and the
		// profile key, and the result returns through REQUEST_WRITE_NOTE. Neither does anything
		// when eventUser has no networking data.
		btnWriteNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventUser.getEventNetworking() != null) {
					startActivityForResult(WriteNoteActivity.newIntent(mContext, eventUser.getEventNetworking().getUserNetworkingNotes(), eventUser.getUserKey()), REQUEST_WRITE_NOTE);
				}
			}
		});

		textViewNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventUser.getEventNetworking() != null) {
					startActivityForResult(WriteNoteActivity.newIntent(mContext, eventUser.getEventNetworking().getUserNetworkingNotes(), eventUser.getUserKey()), REQUEST_WRITE_NOTE);
				}
			}
		});

		progressBarPosts = (ProgressBar) findViewById(R.id.progress_bar_posts);
		textViewEmptyStateText = (TextView) findViewById(R.id.textview_empty_state_text);

		mTopicsInterestedText = (TextView) findViewById(R.id.text_interested_topics);
		mProfilePostsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_profile_posts);
		// Turns off nested scrolling for the posts list.
		mProfilePostsRecyclerView.setNestedScrollingEnabled(false);

		// The adapter starts empty; newsFeedPostsList is handed to it only after sorting.
		newsFeedPostsAdapter = new ProfileNewsFeedAdapter(mContext);
		newsFeedPostsList = new ArrayList<>();
		mProfilePostsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mProfilePostsRecyclerView.setAdapter(newsFeedPostsAdapter);

		try {
			// Folder from which getNewsfeedImagesUrl resolves "<postKey>.jpg" download URLs.
			storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set defaults

		if ((eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext)) || eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
			// Contact and social sections show when networking data exists and networking is
			// enabled, or when the profile is the signed-in user's own. The QR frame is made
			// visible here but set to GONE again in both inner branches.
			mLinearLayoutSocialMediaDetails.setVisibility(VISIBLE);
			frameLayoutQR.setVisibility(VISIBLE);
			layoutContactNumber.setVisibility(VISIBLE);
			layoutEmail.setVisibility(VISIBLE);
			// check if this is current user's profile or not
			if (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
				frameLayoutQR.setVisibility(GONE);
				layoutWriteNotes.setVisibility(VISIBLE);

				// Notes are offered only for a participant already marked as favorite; the
				// favorites read at the end of onCreate sets that flag and shows this layout when
				// an entry exists.
				if (eventUser.getEventNetworking() != null && eventUser.getEventNetworking().getUserIsFavorite()) {
					layoutWriteNotes.setVisibility(View.VISIBLE);
				} else {
					layoutWriteNotes.setVisibility(View.GONE);
				}
			} else {
				// On one's own profile there is no QR frame and no notes section.
				frameLayoutQR.setVisibility(GONE);
				layoutWriteNotes.setVisibility(GONE);
			}
		} else {
			// Networking is off or the user has no networking data, so every contact, social and
			// notes section is hidden.
			mLinearLayoutSocialMediaDetails.setVisibility(GONE);
			frameLayoutQR.setVisibility(GONE);
			layoutEmail.setVisibility(GONE);
			layoutContactNumber.setVisibility(GONE);
			layoutWriteNotes.setVisibility(GONE);
		}

		// The placeholder text stays until getProfilePoints, started from onStart, writes the
		// total.
		if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
			layoutProfilePoints.setVisibility(VISIBLE);
			mPointsEarnedText.setText("Loading...");
		} else {
			layoutProfilePoints.setVisibility(GONE);
		}

		try {
			// On failure the reference stays null and getProfilePoints then does nothing.
			eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First fill uses only the User passed in; the favorites read below may call this again
		// with the flag and note set.
		setProfileDetails();

		// The user passed in (read with getValue(User.class)) carries no favorite flag or note:
		// both come from my favorites entry for this user.
		if (eventParticipantFavoritesDatabaseReference != null && eventUser.getEventNetworking() != null) {
			eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey()).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Any existing node counts as a favorite. A missing note child becomes an
					// empty string, which setProfileDetails needs because it calls length() on the
					// note. invalidateOptionsMenu rebuilds the menu so the heart shows as filled.
					if (dataSnapshot.exists()) {
						eventUser.getEventNetworking().setUserIsFavorite(true);
						eventUser.getEventNetworking().setUserNetworkingNotes(dataSnapshot.hasChild("note") ? String.valueOf(dataSnapshot.child("note").getValue()) : "");
						layoutWriteNotes.setVisibility(VISIBLE);
						setProfileDetails();
						invalidateOptionsMenu();
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					Log.e(TAG, "Favorites: " + databaseError.getMessage());
				}
			});
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Resets the count and empties the list and the adapter, so posts are reloaded from
		// scratch each time the activity becomes visible, for example after returning from the
		// note or edit screen.
		size = 0;
		if (newsFeedPostsList != null) {
			newsFeedPostsList.clear();
		}
		if (newsFeedPostsAdapter != null) {
			newsFeedPostsAdapter.clearData();
		}

		// The posts section and its loading run only when the news-feed preference is on.
		if (ConstantsHelper.getPrefsNewsfeedEnabled(mContext)) {
			layoutPosts.setVisibility(VISIBLE);
			getNewsFeedCount();
		} else {
			layoutPosts.setVisibility(GONE);
		}


		if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
			getProfilePoints();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Detaches the live post listener so no child callbacks arrive while the activity is
		// stopped; getNewsFeedCount reattaches it in the next onStart.
		if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
			getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
			getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
		}

		// clear the cache directory unless the activity is only being recreated
		if (!isChangingConfigurations()) {
			File file = getCacheDir();
			// deleteTempFiles removes everything under the cache directory and then tries to
			// delete the directory itself; it is skipped on rotation so cached files survive
			// recreation.
			deleteTempFiles(file);
		}

	}


	/**
	 * Deletes depth-first because a directory can only be deleted once it is empty; a plain file
	 * is deleted directly. The return value reflects only the final delete of the given file, and
	 * failures on children are ignored. listFiles returns null on an I/O error, so that case is
	 * skipped.
	 */
	private boolean deleteTempFiles(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File children : files) {
					if (children.isDirectory()) {
						deleteTempFiles(children);
					} else {
						children.delete();
					}
				}
			}
		}

		return file.delete();
	}


	//endregion

	//region Methods - Public Implementation

	public static Intent newIntent(Context context, User eventUser) {
		// Builds exactly the extras that onCreate reads, so callers should launch this screen
		// through it.
		Intent intent = new Intent(context, ViewProfileActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(USER_OBJECT, eventUser);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Exactly one of the two title views shows text afterwards; the other is cleared.
	 */
	public void setToolbarTitle(String title, boolean isCenterTitle) {
		if (isCenterTitle) {
			mToolbarCenterTitleTextView.setText(title);
			mToolbarNormalTitleTextView.setText("");
		} else {
			mToolbarNormalTitleTextView.setText(title);
			mToolbarCenterTitleTextView.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Own profile gets the edit menu; others get the favorite menu, whose first item must be
		// the heart. The heart is shown with an icon matching the current flag, or hidden when
		// item 0 is some other item.
		this.menu = menu;
		if (eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
			getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_networking_favorite, menu);

			if (eventUser.getEventNetworking() != null) {
				if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
					if (eventUser.getEventNetworking().getUserIsFavorite()) {
						menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
					} else {
						menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
					}
					menu.getItem(0).setVisible(true);
				} else {
					menu.getItem(0).setVisible(false);
				}
			}
		}
		// Returning true makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The toolbar's home arrow behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.item_edit_profile:
				startActivityForResult(EditProfileActivity.newIntent(mContext), REQUEST_CODE_UPDATE_FILTERS);
				AnimationUtil.slideToTopTransition((AppCompatActivity) mContext);
				return true;
			case R.id.item_favorite:
				// Taps during a pending write are ignored. The new state is the opposite of the
				// current flag, so a current false leads to writeToFavorites(true).
				if (eventUser.getEventNetworking() != null && !isWritingFavorite) {
					isWritingFavorite = true;
					writeToFavorites(!eventUser.getEventNetworking().getUserIsFavorite());
				}
				return true;
			default: // for menu items not implemented yet
				Log.w(TAG, "No implementation yet for menu item: " + id);
				// Returning false lets the system handle menu items not listed here.
				return false;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "In onActivityResult(...)");
		// -1 is Activity.RESULT_OK; any other result, including cancel, only logs.
		if (resultCode == -1) { // User has made changes
			switch (requestCode) {
				case REQUEST_CODE_UPDATE_FILTERS:
					// update data
					if (eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
						eventUser = ConferenceApplication.getInstance().getCurrentUser();
						eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
						setProfileDetails();
					}
					break;
				case REQUEST_WRITE_NOTE:

					// update the details
					if (data.getExtras() != null) {
						// The note buttons only launch WriteNoteActivity when networking data
						// exists, so getEventNetworking() is non-null on this path.
						String notes = data.getExtras().getString("notes");
						eventUser.getEventNetworking().setUserNetworkingNotes(notes);
						setProfileDetails();
					}
					break;
			}
		} else { // User did not make changes
			Log.i(TAG, "User did not update profile");
		}
	}

	public void openWebPage(String url) {
		// The intent starts only if some installed app can handle it; otherwise the tap does
		// nothing.
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	//endregion

	//region Methods - Private Implementation

	private void setProfileDetails() {

		// name
		String name = eventUser.getFirstName() + " " + eventUser.getLastName();
		// Runs of tabs, carriage returns and newlines become one space, but plain spaces are not
		// merged: first "Ann\r\n" and last "Lee" give "Ann\r\n Lee", which becomes "Ann  Lee".
		mUserNameText.setText(name.replaceAll("[\\t\\n\\r]+", " "));

		// position company

		if (eventUser.getPosition().isEmpty()) {
			mPositionEditText.setText(eventUser.getCompany());
		} else {
			mPositionEditText.setText(eventUser.getPosition() + " at " + eventUser.getCompany());
		}
		mEmailAddressEditText.setText(eventUser.getEmail());
		mMobileNumberEditText.setText(eventUser.getContactNumber());
		// show what to display
		if (mMobileNumberEditText.getText().toString().trim().length() > 0 && !eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
			viewContactNumberButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + eventUser.getContactNumber()));
						startActivity(intent);

					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						ToastUtil.makeToast(mContext, "Sorry, seems you cannot use this device to call this number");
					}
				}
			});
		}
		if (eventUser.getEmail() != null && eventUser.getEmail().length() > 0 && !eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
			viewEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SENDTO with a bare "mailto:" limits the chooser to email apps, and
					// the address travels in EXTRA_EMAIL; the chooser opens only when some app
					// resolves the intent.
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{eventUser.getEmail()});
					intent.putExtra(Intent.EXTRA_SUBJECT, "");
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(Intent.createChooser(intent, "Send e-mail using..."));
					}
				}
			});
		}

		// social media links
		if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
			// Each social button shows only when its id is non-empty and opens a profile URL built
			// from that id. The networking consent flags handled further down may hide the buttons
			// again.
			mFacebookLinkImageButton.setVisibility(VISIBLE);
			mFacebookLinkImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebPage("https://www.facebook.com/" + eventUser.getFacebookId());
				}
			});
		} else {
			mFacebookLinkImageButton.setVisibility(GONE);
		}

		if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
			mTwitterLinkImageButton.setVisibility(VISIBLE);
			mTwitterLinkImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebPage("https://twitter.com/" + eventUser.getTwitterScreenName());
				}
			});
		} else {
			mTwitterLinkImageButton.setVisibility(GONE);
		}

		if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
			mInstagramLinkImageButton.setVisibility(VISIBLE);
			mInstagramLinkImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebPage("https://www.instagram.com/" + eventUser.getInstagramUsername());
				}
			});
		} else {
			mInstagramLinkImageButton.setVisibility(GONE);
		}

		if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
			mLinkedinLinkImageButton.setVisibility(VISIBLE);
			mLinkedinLinkImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The LinkedIn value is opened as a complete URL, with no prefix added.
					openWebPage(eventUser.getLinkedinId());
				}
			});
		} else {
			mLinkedinLinkImageButton.setVisibility(GONE);
		}

		// Keywords are joined with ", " by rereading the text view each time, so [Design, Cloud]
		// becomes "Design, Cloud"; null or empty lists show the fallback text.
		if (eventUser.getChosenKeywords() != null && eventUser.getChosenKeywords().size() > 0) {
			mTopicsInterestedText.setText("");
			for (Keyword tag : eventUser.getChosenKeywords()) {
				if (mTopicsInterestedText.getText().length() > 0) {
					mTopicsInterestedText.setText(mTopicsInterestedText.getText() + ", " + tag.getName());
				} else {
					mTopicsInterestedText.setText(tag.getName());
				}
			}
		} else {
			mTopicsInterestedText.setText("No Interested Topics");
		}

		// The whole topics section is hidden when the event has no keywords, null or empty,
		// whatever the user has chosen.
		if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null && ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0) || (ConferenceApplication.getInstance().getEvent().getEventKeywords() == null))) {
			layoutInterestedTopics.setVisibility(GONE);
		} else {
			layoutInterestedTopics.setVisibility(VISIBLE);
		}

		// A non-empty note replaces the write-note button with the note text; this needs
		// getUserNetworkingNotes() to be non-null.
		if (eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext)) {
			if (eventUser.getEventNetworking().getUserNetworkingNotes().length() > 0) {
				layoutWriteNoteButton.setVisibility(GONE);
				textViewNote.setVisibility(VISIBLE);
				textViewNote.setText(eventUser.getEventNetworking().getUserNetworkingNotes());
			} else {
				layoutWriteNoteButton.setVisibility(VISIBLE);
				textViewNote.setVisibility(GONE);
			}
		} else {
			layoutWriteNoteButton.setVisibility(VISIBLE);
			textViewNote.setVisibility(GONE);
		}

		// load profile photo if required
		if (eventUser.getImageUrl() != null) {
			// Loads a circular image with a placeholder, rotated by the stored orientation; with a
			// null URL the current image is left as it is.
			UiUtil.loadImageCircle(mContext, eventUser.getImageUrl(), R.drawable.img_profile_placeholder_large, mProfilePhotoImage, eventUser.getImageOrientation());
		}

		// show what can be displayed
		if (eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext)) {
			// For another participant, the per-field consent flags decide visibility. A false flag
			// hides its button outright, while a true flag shows it only if the id is non-empty.
			// When none of the four social flags are true, the whole social section is hidden.
			if (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
				EventNetworking eventNetworking = eventUser.getEventNetworking();
				if (eventNetworking.getWillShowContactNumber()) {
					layoutContactNumber.setVisibility(VISIBLE);
				} else {
					layoutContactNumber.setVisibility(GONE);
				}

				if (eventNetworking.getWillShowEmail()) {
					layoutEmail.setVisibility(VISIBLE);
				} else {
					layoutEmail.setVisibility(GONE);
				}

				if (eventNetworking.getWillShowFacebook() || eventNetworking.getWillShowInstagram() || eventNetworking.getWillShowTwitter() || eventNetworking.getWillShowLinkedIn()) {
					mLinearLayoutSocialMediaDetails.setVisibility(VISIBLE);

					if (eventNetworking.getWillShowFacebook()) {
						if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
							mFacebookLinkImageButton.setVisibility(VISIBLE);
						}
					} else {
						mFacebookLinkImageButton.setVisibility(GONE);
					}

					if (eventNetworking.getWillShowTwitter()) {
						if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
							mTwitterLinkImageButton.setVisibility(VISIBLE);
						}
					} else {
						mTwitterLinkImageButton.setVisibility(GONE);
					}

					if (eventNetworking.getWillShowLinkedIn()) {
						if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
							mLinkedinLinkImageButton.setVisibility(VISIBLE);
						}
					} else {
						mLinkedinLinkImageButton.setVisibility(GONE);
					}

					if (eventNetworking.getWillShowInstagram()) {
						if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
							mInstagramLinkImageButton.setVisibility(VISIBLE);
						}
					} else {
						mInstagramLinkImageButton.setVisibility(GONE);
					}

				} else {
					mLinearLayoutSocialMediaDetails.setVisibility(GONE);
				}
			}
		}
	}


	private void getNewsFeedCount() {

		// Posts come from the event id stored in preferences and are filtered to author_id equal
		// to this profile's key. keepSynced keeps the local cache of this query up to date.
		newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mContext));
		getNewsFeedPostCount = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(eventUser.getUserKey());
		getNewsFeedPostCount.keepSynced(true);

		getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {

				// Example: with three matching posts, size becomes 3 and the live listener is
				// attached, and its three onChildAdded calls reach checkLikedStatus. A null value,
				// zero children or a cancelled read all show the empty-state text and hide the
				// spinner.
				if (dataSnapshot != null && dataSnapshot.getValue() != null) {
					if (dataSnapshot.getChildrenCount() > 0) {
						List<NewsFeedPosts> newsFeedPosts = new ArrayList<>();
						for (DataSnapshot child : dataSnapshot.getChildren()) {
							NewsFeedPosts posts = new NewsFeedPosts(child);
							newsFeedPosts.add(posts);
						}
						size = newsFeedPosts.size();

						if (size > 0) {
							// When a listener from an earlier start already exists, it is removed
							// before being added again, so it is never registered twice.
							if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
								getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
								getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
							} else {
								setNewsFeedPostListener();
								getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									textViewEmptyStateText.setVisibility(VISIBLE);
									progressBarPosts.setVisibility(GONE);
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								textViewEmptyStateText.setVisibility(VISIBLE);
								progressBarPosts.setVisibility(GONE);
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textViewEmptyStateText.setVisibility(VISIBLE);
							progressBarPosts.setVisibility(GONE);
						}
					});
				}
			}


			@Override
			public void onCancelled(DatabaseError databaseError) {
				Log.e(TAG, "DB Error Message: " + databaseError.getMessage());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textViewEmptyStateText.setVisibility(VISIBLE);
						progressBarPosts.setVisibility(GONE);
					}
				});
			}
		});
	}



	private void setNewsFeedPostListener() {

		// Same filter as the count query, with author_id matching this profile, but kept live for
		// additions, changes and removals.
		getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(eventUser.getUserKey());

		newsFeedPostsChildListener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
				if (dataSnapshot != null && dataSnapshot.getValue() != null) {
					NewsFeedPosts newsPost = new NewsFeedPosts(dataSnapshot);
					// Each callback checks the author again on the parsed post. The spinner shows
					// while this post's likes are being read.
					if (newsPost.getAuthorKey().equals(eventUser.getUserKey())) {
								newsPost.setAuthorUser(eventUser);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBarPosts.setVisibility(VISIBLE);
										textViewEmptyStateText.setVisibility(GONE);
									}
								});
								textViewEmptyStateText.setVisibility(GONE);
								checkLikedStatus(newsPost);
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBarPosts.setVisibility(GONE);
							textViewEmptyStateText.setVisibility(VISIBLE);
						}
					});
				}
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
				// Replaces the list entry with the same key, keeping that entry's author object
				// and resolved image URI because the fresh snapshot carries neither. The adapter
				// is updated separately through changeData.
				NewsFeedPosts newsPost = new NewsFeedPosts(dataSnapshot);
				if (newsPost.getAuthorKey().equals(eventUser.getUserKey())) {
					newsPost.setAuthorUser(eventUser);
					for (int i = 0; i < newsFeedPostsList.size(); i++) {
						if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsPost.getNewsFeedKey())) {
							newsPost.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
							if(newsFeedPostsList.get(i).getImageUri() != null){
								newsPost.setImageUri(newsFeedPostsList.get(i).getImageUri());
							}
							newsFeedPostsList.set(i, newsPost);
							break;
						}
					}
					newsFeedPostsAdapter.changeData(newsPost);
				}
			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
				// Removes the entry whose key matches the removed snapshot from both the list and
				// the adapter.
				NewsFeedPosts newsPost = new NewsFeedPosts(dataSnapshot);
				if (newsPost.getAuthorKey().equals(eventUser.getUserKey())) {
					for (int i = 0; i < newsFeedPostsList.size(); i++) {
						if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
							newsFeedPostsList.remove(i);
							break;
						}
					}
					newsFeedPostsAdapter.removeData(newsPost);
				}
			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Log.e("Pfeed Post", "DB Error Details: " + databaseError.getDetails());
				Log.e("Pfeed Post", "DB Error Message: " + databaseError.getMessage());
			}
		};
	}

	private void checkLikedStatus(final NewsFeedPosts actualNewsPost) {
		// Reads the post's likes node once; a child keyed by the signed-in uid marks the post
		// liked. Every branch then replaces any entry with the same key and appends the post, so
		// the list length counts distinct posts. When it reaches size, the list is sorted and
		// shown, and the image walk restarts at index 0.
		final Query getUserLikes = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).child(actualNewsPost.getNewsFeedKey());
		getUserLikes.keepSynced(true);
		getUserLikes.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot != null) {
					if (dataSnapshot.getValue() != null) {
						if (dataSnapshot.getChildrenCount() > 0) {
							for (DataSnapshot currentLike : dataSnapshot.getChildren()) {
								if (currentLike.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
									actualNewsPost.setLiked(true);
								}
							}

							for (int i = 0; i < newsFeedPostsList.size(); i++) {
								if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
									newsFeedPostsList.remove(i);
									break;
								}
							}
							newsFeedPostsList.add(actualNewsPost);

							// After the threshold is reached, each further post, such as one added
							// live, triggers another sort, display and full image pass from index
							// 0.
							if(newsFeedPostsList.size() >= size) {
								sortByTimestamp();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBarPosts.setVisibility(GONE);
										newsFeedPostsAdapter.setData(newsFeedPostsList);
									}
								});
								int count = 0;
								getNewsfeedImagesUrl(count);
							}
						} else {
							// A likes node with no children leaves the post unliked but is handled
							// the same way.
							for (int i = 0; i < newsFeedPostsList.size(); i++) {
								if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
									newsFeedPostsList.remove(i);
									break;
								}
							}
							newsFeedPostsList.add(actualNewsPost);
							if(newsFeedPostsList.size() >= size) {
								sortByTimestamp();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBarPosts.setVisibility(GONE);
										newsFeedPostsAdapter.setData(newsFeedPostsList);
									}
								});
								int count = 0;
								getNewsfeedImagesUrl(count);
							}
						}
					} else {
						// A likes node with no value, meaning no likes, follows the same path.
						for (int i = 0; i < newsFeedPostsList.size(); i++) {
							if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
								newsFeedPostsList.remove(i);
								break;
							}
						}
						newsFeedPostsList.add(actualNewsPost);
						if(newsFeedPostsList.size() >= size) {
							sortByTimestamp();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBarPosts.setVisibility(GONE);
									newsFeedPostsAdapter.setData(newsFeedPostsList);
								}
							});
							int count = 0;
							getNewsfeedImagesUrl(count);
						}
					}
				} else {
					// A null snapshot is handled like an empty likes node.
					for (int i = 0; i < newsFeedPostsList.size(); i++) {
						if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
							newsFeedPostsList.remove(i);
							break;
						}
					}
					newsFeedPostsList.add(actualNewsPost);
					if(newsFeedPostsList.size() >= size) {
						sortByTimestamp();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBarPosts.setVisibility(GONE);
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});
						int count = 0;
						getNewsfeedImagesUrl(count);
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
	 * Resolves "<key>.jpg" for the post at index no, stores the URI, moves the post to the end and
	 * re-sorts, then recurses with no+1. Example: sorted [A,B,C] with no=0 gives [B,C,A], which
	 * sorts back to [A,B,C], and the walk continues with index 1 (B). At no=2 the next index 3 is
	 * not below 3, so it ends with a final sort and display.
	 */
	private void getNewsfeedImagesUrl(final int no) {
		try {
			final NewsFeedPosts newsFeedPosts = newsFeedPostsList.get(no);
			StorageReference photoRef = storageReference.child(newsFeedPosts.getNewsFeedKey() + ".jpg");
			photoRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
				@Override
				public void onSuccess(Uri uri) {
					if(uri != null){
						// A null URI keeps whatever URI the post already had.
						newsFeedPosts.setImageUri(uri);
					}
					for (int i = 0; i < newsFeedPostsList.size(); i++) {
						if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
							newsFeedPostsList.remove(i);
							break;
						}
					}

					newsFeedPostsList.add(newsFeedPosts);
					int number = no  + 1;
					if(number < newsFeedPostsList.size()){
						sortByTimestamp();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBarPosts.setVisibility(GONE);
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});
						getNewsfeedImagesUrl(number);
					} else {
						// setdata
						sortByTimestamp();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBarPosts.setVisibility(GONE);
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {

					// A failed lookup, such as a missing image, advances through the walk exactly
					// as a success does.
					for (int i = 0; i < newsFeedPostsList.size(); i++) {
						if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
							newsFeedPostsList.remove(i);
							break;
						}
					}

					newsFeedPostsList.add(newsFeedPosts);
					int number = no  + 1;
					if(number < newsFeedPostsList.size()){
						sortByTimestamp();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBarPosts.setVisibility(GONE);
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});
						getNewsfeedImagesUrl(number);
					} else {
						// setdata
						sortByTimestamp();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBarPosts.setVisibility(GONE);
								newsFeedPostsAdapter.setData(newsFeedPostsList);
							}
						});
					}
				}
			});
		}catch (Exception e){
			// Any exception, such as a null storageReference or an index beyond the list, skips
			// this index and continues the walk in the same way.
			e.printStackTrace();
			int number = no  + 1;
			if(number < newsFeedPostsList.size()){
				sortByTimestamp();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBarPosts.setVisibility(GONE);
						newsFeedPostsAdapter.setData(newsFeedPostsList);
					}
				});
				getNewsfeedImagesUrl(number);
			} else {
				// setdata
				sortByTimestamp();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBarPosts.setVisibility(GONE);
						newsFeedPostsAdapter.setData(newsFeedPostsList);
					}
				});
			}
		}
	}


	/**
	 * Downloads the post's image into a temp file in the cache directory, reads its EXIF
	 * orientation and stores it as a rotation via ExifUtil.getRotation. Every outcome appends the
	 * post and shows the sorted list once it holds at least size entries, except when
	 * storageReference is null, where nothing is appended.
	 */
	private void getNewsfeedPhotoStreamData(final NewsFeedPosts actualNewsFeedPost) {

		try {
			// File.createTempFile uses the post key as the prefix, which must be at least three
			// characters, and defaults the suffix to ".tmp".
			final File file = File.createTempFile(actualNewsFeedPost.getNewsFeedKey(), null, mContext.getCacheDir());
			if (storageReference != null) {
				StorageReference photoRef = storageReference.child(actualNewsFeedPost.getNewsFeedKey() + ".jpg");
				photoRef.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
					@Override
					public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
						if (file != null) {
							Metadata data;
							try {
								data = ImageMetadataReader.readMetadata(file);
								final ExifIFD0Directory exifIFD0Directory = data.getFirstDirectoryOfType(ExifIFD0Directory.class);
								if (exifIFD0Directory != null) {
									// getInt throws when the orientation tag is absent; the catch
									// below still deletes the file and appends the post.
									final int orientationInt = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
									actualNewsFeedPost.setOrientation(ExifUtil.getRotation(orientationInt));
									if (file.exists()) {
										file.delete();
									}
									// This path appends without removing an earlier entry that has
									// the same key.
									newsFeedPostsList.add(actualNewsFeedPost);
										if(newsFeedPostsList.size() >= size) {
											sortByTimestamp();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													progressBarPosts.setVisibility(GONE);
													newsFeedPostsAdapter.setData(newsFeedPostsList);
												}
											});
										}
								} else {
									if (file.exists()) {
										file.delete();
									}
									newsFeedPostsList.add(actualNewsFeedPost);
										if(newsFeedPostsList.size() >= size) {
											sortByTimestamp();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													progressBarPosts.setVisibility(GONE);
													newsFeedPostsAdapter.setData(newsFeedPostsList);
												}
											});
										}
								}

							} catch (Exception e) {
								e.printStackTrace();
								if (file.exists()) {
									file.delete();
								}
								newsFeedPostsList.add(actualNewsFeedPost);
									if(newsFeedPostsList.size() >= size) {
										sortByTimestamp();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressBarPosts.setVisibility(GONE);
												newsFeedPostsAdapter.setData(newsFeedPostsList);
											}
										});
									}
							}

						} else {
							newsFeedPostsList.add(actualNewsFeedPost);
								if(newsFeedPostsList.size() >= size) {
									sortByTimestamp();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressBarPosts.setVisibility(GONE);
											newsFeedPostsAdapter.setData(newsFeedPostsList);
										}
									});
								}
						}
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception exception) {
						// A failed download still appends the post so the count can reach size.
						newsFeedPostsList.add(actualNewsFeedPost);
						if(newsFeedPostsList.size() >= size) {
							sortByTimestamp();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBarPosts.setVisibility(GONE);
									newsFeedPostsAdapter.setData(newsFeedPostsList);
								}
							});
						}
					}
				});
			}

		} catch (IOException e) {
			e.printStackTrace();
				newsFeedPostsList.add(actualNewsFeedPost);
				if (newsFeedPostsList.size() >= size) {
					sortByTimestamp();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBarPosts.setVisibility(GONE);
							newsFeedPostsAdapter.setData(newsFeedPostsList);
						}
					});
				}
		}
	}

	/**
	 * Sorts newest first: timestamps 100, 300 and 200 become 300, 200, 100. A null post or a null
	 * timestamp compares as equal, and Collections.sort is stable, so such entries keep their
	 * relative order. A concurrent modification is caught and logged.
	 */
	private void sortByTimestamp() {
		try {
			Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
				@Override
				public int compare(NewsFeedPosts u1, NewsFeedPosts u2) {
					if (u1 != null && u2 != null) {
						if (u1.getTimestamp() != null && u2.getTimestamp() != null) {
							return u2.getTimestamp().compareTo(u1.getTimestamp());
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
	 * Optimistic toggle: the model and heart icon change before the write, and a failed write puts
	 * both back. Adding merges toWriteFavorites() into favorites/<userKey>, keeping a note there.
	 * Removing writes null, which deletes that node. isWritingFavorite is cleared in each success
	 * and failure callback, which allows the next tap.
	 */
	private void writeToFavorites(Boolean isFavorite) {
		if (isFavorite) { // add to favorites
			eventUser.getEventNetworking().setUserIsFavorite(true);
			if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
				menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
			}
			if (eventParticipantFavoritesDatabaseReference != null) {
				// Success shows the notes section only after the write lands, on the main thread.
				eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey()).updateChildren(toWriteFavorites()).addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutWriteNotes.setVisibility(View.VISIBLE);
								isWritingFavorite = false;
							}
						});
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Log.e(TAG, "Error on Write", e);

						if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
							menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
						}
						isWritingFavorite = false;
						// Failure reverts both the icon and the model flag.
						eventUser.getEventNetworking().setUserIsFavorite(false);
					}
				});
			}
		} else { // remove from favorites
			eventUser.getEventNetworking().setUserIsFavorite(false);
			if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
				menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
			}
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layoutWriteNotes.setVisibility(View.GONE);
				}
			});
			if (eventParticipantFavoritesDatabaseReference != null) {
				// Deleting the node also removes any stored note, while eventUser keeps its local
				// note string.
				eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey()).setValue(null).addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutWriteNotes.setVisibility(View.GONE);
								isWritingFavorite = false;
							}
						});
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Log.e(TAG, "Error on Write", e);
						// change to favorites by making write notes visible
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutWriteNotes.setVisibility(View.VISIBLE);
								if (menu != null && menu.getItem(0) != null && menu.getItem(0).getItemId() == R.id.item_favorite) {
									menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
								}
							}
						});
						isWritingFavorite = false;
						// Failure restores the favorite flag, the filled heart and the notes
						// section.
						eventUser.getEventNetworking().setUserIsFavorite(true);
					}
				});
			}
		}
	}

	@Exclude
	public Map<String, Object> toWriteFavorites() {
		HashMap<String, Object> result = new HashMap<>();
		result.put("method", "tapped");
		result.put("created_at_timestamp", ServerValue.TIMESTAMP);
		return result;
	}


	private void getProfilePoints() {
		if (eventParticipantPointsDatabaseReference != null) {
			// Reads this user's points node once; each child becomes an EventParticipantPoints
			// tied to the user key, and LeaderboardEntryObject totals them. A positive total is
			// shown as the number, e.g. 45 as "45"; zero, a negative total, no children or no
			// value all show "0".
			Query getPoints = eventParticipantPointsDatabaseReference.child(eventUser.getUserKey());
			getPoints.keepSynced(true);
			getPoints.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (dataSnapshot != null && dataSnapshot.getValue() != null) {
						if (dataSnapshot.getChildrenCount() > 0) {
							List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();
							for (DataSnapshot child : dataSnapshot.getChildren()) {
								EventParticipantPoints points = new EventParticipantPoints(child, eventUser.getUserKey());
								eventParticipantPointsList.add(points);
							}
							leaderboardEntryObject = new LeaderboardEntryObject(eventParticipantPointsList);
							leaderboardEntryObject.setEventUser(eventUser);
							if (leaderboardEntryObject.getTotalEventUserPoints() > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mPointsEarnedText.setText(Long.toString(leaderboardEntryObject.getTotalEventUserPoints()));
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mPointsEarnedText.setText("0");
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mPointsEarnedText.setText("0");
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mPointsEarnedText.setText("0");
							}
						});

					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					// A cancelled read only logs, so the "Loading..." placeholder stays on screen.
					Log.e("Points", databaseError.getMessage());
					Log.e("Points", databaseError.getDetails());
				}
			});
		}
	}

	//endregion
}
