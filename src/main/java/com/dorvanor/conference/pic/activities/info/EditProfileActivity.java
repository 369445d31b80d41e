/*
 * Lets the signed-in attendee edit their profile: name, company, number, position, photo, chosen
 * event keywords, links to Facebook, Twitter, LinkedIn and Instagram, plus signing out and leaving
 * the current event. onCreate builds a local User from the app's current user, fills the form from
 * it and wires each link button to either an unlink screen or that network's login flow. Results
 * come back through SDK callbacks or onActivityResult, which change only the local user and
 * repaint the link rows through updateSocialMediaDetails. Saving from the menu runs a fixed chain:
 * updateUserQuery writes the profile fields, its completion calls updateKeywords, and that
 * completion either calls uploadPhoto or closes the screen through dismissEditProfileActivity.
 * selectedImageBitmap and hasPhotoFromGallery, set when a photo is picked, decide whether the
 * chain ends with a photo upload.
 */
package com.dorvanor.conference.pic.activities.info;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.pic.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.pic.activities.welcome.EventsListActivity;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.KeywordAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.CircleTransform;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.ExifUtil;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.instagram.InstagramProfile;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.pic.models.FacebookUser;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.socialmediamodels.LinkedInUserProfile;
import com.dorvanor.conference.pic.themed.ThemedActivity;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EditProfileActivity extends ThemedActivity implements NegativeCustomDialog.NegativeCustomDialogCallbacks{
    /**
     * Log tag used by every Log call in this activity.
     */
    private static final String TAG = "EditProfileActivity";

    /**
     * Intent extra key read in onCreate; when it is true, dismissEditProfileActivity returns
     * through onBackPressed instead of finishing with a ViewProfileActivity result intent.
     */
    public static final String FROM_FRAGMENT = "from_fragment_object";

    /**
     * Used as the request code for the camera capture, and also handled as a permission request
     * code in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_TAKE_PROFILE_PICTURE = 1;
    /**
     * Used as the request code for the gallery pick, and also handled as a permission request code
     * in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;
    /**
     * Used as the request code for UnlinkSocialMediaActivity; onRequestPermissionsResult also has
     * a branch for this value that opens the camera or gallery.
     */
    public static final int REQUEST_CODE_UNLINK = 3;

    /**
     * Request code for InstagramWebViewActivity; onActivityResult reads the returned
     * InstagramProfile under this code.
     */
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 4;

    /**
     * Holds the camera thumbnail. A non-null value makes updateKeywords call uploadPhoto after the
     * keywords are saved. The previous bitmap is recycled before it is replaced, and the bitmap is
     * recycled again after a successful upload.
     */
    private Bitmap selectedImageBitmap;

    //Sign out and switch event objects
    private NegativeCustomDialog mSignOutDialog;
    /**
     * Both dialogs report to this activity through NegativeCustomDialogCallbacks, and
     * onPositivePressed tells them apart by which one is currently added.
     */
    private NegativeCustomDialog mSwitchEventDialog;
    private Button mSignOutButton;
    private Button mSwitchEventButton;

    //Views that allow user to change profile picture
    private BottomSheetDialog mChangeProfilePhotoBottomSheetDialog;
    /**
     * Set by the bottom-sheet buttons before their permission check: true for the gallery, false
     * for the camera. onRequestPermissionsResult reads it to decide which picker to open once a
     * permission is granted.
     */
    private boolean isCameraRoll;

    /* When the activity was accessed :
        1) from fragment
        2) from view profile activity
    this checks it */
    private boolean isFromFragment = false;

    //boolean values to check if the user has chosen a photo from media or camera
    private boolean hasPhotoFromGallery = false;

    //Views that displays user information
    private Button mChangeProfileImageButton;
    /**
     * Shows the stored or the newly picked photo. For gallery photos its drawing cache is the
     * image that uploadPhoto compresses and uploads.
     */
    private ImageView mProfileImage;
    /**
     * Filled by setDetails and read back by updateUserQuery, where an empty field keeps the stored
     * value for every field except position.
     */
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextCompany;
    private EditText editTextNumber;
    private EditText editTextPosition;

    //Social Media Links
    private Button buttonFbLink;
    /**
     * Each link button opens UnlinkSocialMediaActivity when its network is already linked on user,
     * and starts that network's login otherwise.
     */
    private Button buttonTwitterLink;
    private Button buttonLinkedInLink;
    private Button buttonInstagramLink;

    /**
     * The icon tint and colour of these labels, and the visibility of the display-name views
     * below, are set only by updateSocialMediaDetails.
     */
    private TextView textViewFBLabelLink;
    private TextView textViewTwitterLabelLink;
    private TextView textViewLinkedInLabelLink;
    private TextView textViewInstagramLabelLink;

    private TextView textViewFbDisplayName;
    private TextView textViewTwitterDisplayName;
    private TextView textViewLinkedInDisplayName;
    private TextView textViewDisplayNameInstagram;

    //Variable that displays interested topics of the event
    private ArrayList<Keyword> keywordList;
    /**
     * getKeywords on this adapter supplies the checked state that both updateUserQuery and
     * updateKeywords save.
     */
    private KeywordAdapter keywordAdapter;
    private RecyclerView recyclerViewKeywords;

    //Progress Dialogs To Process Changing Details
    private ProgressDialog mUpdatingProfileProgressDialog;

    //Storage Reference to store profile photo of user
    private StorageReference profilePhotoReference;

    //Firebase database reference of the user
    private DatabaseReference databaseReference;

    //User Object
    private User user;

    //Layout that contains keywords in the event
    private LinearLayout layoutTopics;

    //Points notification switch
    private SwitchCompat switchCompatPoints;
    /**
     * Shown only when the leaderboard preference is on.
     */
    private View layoutPointsNotification;

    //Social Media Callbacks and external objects
    private CallbackManager mFacebookCallbackManager;

    /**
     * Created in code and never added to the layout. The Twitter link button starts its login
     * through callOnClick, and onActivityResult forwards every result to it.
     */
    private TwitterLoginButton mTwitterLoginButton;

    private TextView mNormalToolbarTitleText;
    /**
     * Always this activity; it is cast to Activity or AppCompatActivity for the SDK calls and
     * transitions.
     */
    private Context mContext;

    /**
     * Carries no extras, so an activity started this way keeps isFromFragment false.
     */
    public static Intent newIntent(Context context){
        return new Intent(context, EditProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Lets vector drawables from resources load through AppCompat on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // A missing extra falls back to false, which is the same as starting through newIntent.
        if(getIntent().getExtras() != null){
            isFromFragment = getIntent().getExtras().getBoolean(FROM_FRAGMENT, false);
        }
        mContext = this;
        // The three storage and database references are built inside one try. If any lookup
        // throws, the exception is only printed, and every reference assigned after the failing
        // call stays null. updateUserQuery checks databaseReference for null before it writes.
        try{
            // Upload target for the new profile photo in uploadPhoto.
            profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(
                    ConferenceApplication.getInstance().getRootFirebaseStorage());
            databaseReference = DatabaseTablesHelper.getUserDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
            // uploadPhoto reads the download URL from this reference after an upload succeeds.
            userProfilePictureReference = StorageHelper.getStorageRefForUsers(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());

        }catch (Exception e){
            e.printStackTrace();
        }

        // user is a new User built from the app's current user. Edits made on this screen reach
        // the app only through the setCurrentUser calls made after the save steps. When there is
        // no current user, user stays null, and most handlers check for that.
        if(ConferenceApplication.getInstance() != null){
            if(ConferenceApplication.getInstance().getCurrentUser() != null){
                user = new User(ConferenceApplication.getInstance().getCurrentUser());
            }
        }

        //Initialize Sign Out Dialog
        mSignOutDialog = NegativeCustomDialog.newInstance(
                getString(R.string.label_sign_out), getString(R.string.body_sign_out_dialog),
                getString(R.string.label_cancel), getString(R.string.label_sign_out));

        //Initialize Switch Event Dialog
        mSwitchEventDialog = NegativeCustomDialog.newInstance(
                "Switch Event", "Warning this will exit the current event you're viewing",
                getString(R.string.label_cancel), "Exit");

        //setup toolbar
        mToolbar = SystemUtils.setupToolbar(this, true);
        // Replaces the toolbar's back arrow with a close icon whose click cancels the screen.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before leaving so that a caller using startActivityForResult
                // sees a cancel rather than an old RESULT_OK.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        //Switch Button to exit the current event
        mSwitchEventButton = findViewById(R.id.button_switch_event);
        // In single-event mode there is no other event to switch to, so the button is hidden.
        if(ConstantsHelper.getPrefsSingleEventOnly(mContext)){
            mSwitchEventButton.setVisibility(View.GONE);
        }else {
            mSwitchEventButton.setVisibility(View.VISIBLE);
        }
        mSwitchEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isAdded check stops a second tap from showing the same dialog fragment
                // twice. show can throw if the activity state has already been saved; that
                // exception is only printed.
                if(!mSwitchEventDialog.isAdded()){
                    try {
                        mSwitchEventDialog.show(
                                getSupportFragmentManager(), mSwitchEventDialog.getTag());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        //Sign Out Button
        mSignOutButton = findViewById(R.id.button_sign_out);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same guard as the switch-event dialog: one dialog instance at a time, and
                // any exception from show is printed.
                if(!mSignOutDialog.isAdded()){
                    try {
                        mSignOutDialog.show(getSupportFragmentManager(), mSignOutDialog.getTag());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });

        //Setup Linear Layout
        layoutTopics = findViewById(R.id.layout_interested_topics);
        // This list is used only to set the topics section's visibility here; it is replaced
        // further down by per-user copies before the adapter is built.
        keywordList = ConferenceApplication.getInstance().getEvent().getEventKeywords();
        if(keywordList != null && keywordList.size() > 0){
            layoutTopics.setVisibility(View.VISIBLE);
        }else {
            layoutTopics.setVisibility(View.GONE);
        }

        //Initialize progress dialog
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(
                mContext, getString(R.string.prompt_updating_profile));

        //Initialize bottom sheet dialog
        setupChangeProfilePictureDialog();

        //setup variable to display user values

        mProfileImage = findViewById(R.id.image_profile_photo);

        //Button to change profile photo
        mChangeProfileImageButton = findViewById(R.id.button_change_profile_photo);
        mChangeProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bottom sheet was built by setupChangeProfilePictureDialog earlier in
                // onCreate, so it is ready here.
                mChangeProfilePhotoBottomSheetDialog.show();
            }
        });

        editTextFirstName = findViewById(R.id.edit_text_first_name);
        editTextLastName = findViewById(R.id.edit_text_last_name);
        editTextCompany = findViewById(R.id.edit_text_company);
        editTextNumber = findViewById(R.id.edit_text_mobile_number);
        editTextPosition = findViewById(R.id.edit_text_position);

        //Initialize social media labels
        textViewFBLabelLink = findViewById(R.id.textview_label_fb);
        textViewTwitterLabelLink = findViewById(R.id.textview_label_twitter);
        textViewLinkedInLabelLink = findViewById(R.id.textview_label_linked_in);
        textViewInstagramLabelLink = findViewById(R.id.textview_label_instagram);

        textViewFbDisplayName = findViewById(R.id.textview_display_name_fb);
        textViewTwitterDisplayName = findViewById(R.id.textview_display_name_twitter);
        textViewLinkedInDisplayName = findViewById(R.id.textview_display_name_linked_in);
        textViewDisplayNameInstagram = findViewById(R.id.textview_display_name_instagram);

        //Initialize Social Media Buttons
        buttonFbLink = findViewById(R.id.button_change_fb_link);
        buttonFbLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty Facebook id counts as linked and opens the unlink screen with
                // social_code 0. The codes 0 Facebook, 1 Twitter, 2 LinkedIn and 3 Instagram come
                // back as the "unlink" extra that onActivityResult switches on.
                if((user != null) && ((user.getFacebookId() != null) && (user.getFacebookId().length() > 0))){
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 0);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity)mContext);
                }else {
                    // Not linked, so the Facebook login starts; its result is handled by the
                    // callback that linkFacebook registers.
                    linkFacebook();
                }
            }
        });
        buttonTwitterLink = findViewById(R.id.button_change_twitter_link);
        buttonTwitterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty Twitter screen name counts as linked and opens the unlink screen
                // with social_code 1.
                if((user != null) && ((user.getTwitterScreenName() != null) && (user.getTwitterScreenName().length() > 0))){
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 1);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity)mContext);
                }else {
                    // Clicking the hidden TwitterLoginButton starts the Twitter login. The
                    // callback set in setupSocialMediaVariables, which runs at the end of onCreate
                    // before any click is possible, receives the session.
                    mTwitterLoginButton.callOnClick();
                }
            }
        });
        buttonLinkedInLink = findViewById(R.id.button_change_linkedin_link);
        buttonLinkedInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty LinkedIn id counts as linked and opens the unlink screen with
                // social_code 2.
                if((user != null) && ((user.getLinkedinId() != null) && (user.getLinkedinId().length() > 0))){
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 2);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity)mContext);
                }else {
                    linkLinkedIn();
                }
            }
        });
        buttonInstagramLink = findViewById(R.id.button_change_instagram_link);
        buttonInstagramLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty Instagram username counts as linked and opens the unlink screen with
                // social_code 3.
                if((user != null) && ((user.getInstagramUsername() != null) && (user.getInstagramUsername().length() > 0))){
                    Intent intent = new Intent(mContext, UnlinkSocialMediaActivity.class);
                    intent.putExtra("social_code", 3);
                    startActivityForResult(intent, REQUEST_CODE_UNLINK);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity)mContext);
                }else {
                    linkInstagram();
                }
            }
        });

        //Initialize Recycler View
        recyclerViewKeywords = findViewById(R.id.recycler_view_topics);
        // The topics are shown as one vertical list.
        recyclerViewKeywords.setLayoutManager(new LinearLayoutManager(mContext));

        if(ConferenceApplication.getInstance() != null
                && ConferenceApplication.getInstance().getEvent() != null
                && ConferenceApplication.getInstance().getEvent().getEventKeywords() != null){

            // A new list of copies of the event's keywords, so setChecked below and the saved
            // choice mark this user's own Keyword objects.
            keywordList = new ArrayList<>();
            // Only the id and name are copied, so each copy starts with the default checked state
            // of a new Keyword until the loop below marks it.
            for (Keyword eventKeyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                keywordList.add(new Keyword(eventKeyword.getKeywordId(), eventKeyword.getName()));
            }

        }else {
            // With no event or no event keywords the adapter still gets a list, just an empty one.
            keywordList = new ArrayList<>();
        }

        //Mark the event keywords the user has already chosen
        for(int x = 0; x < keywordList.size(); x++){
            // For each event keyword, the user's chosen keywords are scanned and the first one
            // with the same id supplies the checked state. For example, with event keywords a, b,
            // c and chosen keywords containing only b marked checked, only b is checked; a and c
            // keep their defaults. Chosen ids that are not among the event's keywords are ignored.
            if(user != null && user.getChosenKeywords() != null){
                for(Keyword keyword: user.getChosenKeywords()){
                    if(keywordList.get(x).getKeywordId().equals(keyword.getKeywordId())){
                        keywordList.get(x).setChecked(keyword.isChecked());
                        break;
                    }
                }

            }

        }
        // Looks up the same view as before; the visibility is set again below.
        layoutTopics = findViewById(R.id.layout_interested_topics);
        // The adapter works on keywordList itself, so later reads through getKeywords reflect the
        // user's taps.
        keywordAdapter = new KeywordAdapter(mContext, keywordList, true);
        recyclerViewKeywords.setAdapter(keywordAdapter);

        //Initialize switch
        switchCompatPoints = findViewById(R.id.switch_points);
        // The switch shows the stored preference; onOptionsItemSelected writes it back when the
        // user saves.
        switchCompatPoints.setChecked(ConstantsHelper.isPrefsPointsNotificationOn(mContext));

        layoutPointsNotification = findViewById(R.id.layout_points_notification);

        // The points switch only matters when the leaderboard is enabled, so the whole row is
        // hidden otherwise.
        if(ConstantsHelper.getPrefsLeaderboardEnabled(mContext)){
            layoutPointsNotification.setVisibility(View.VISIBLE);
        }else {
            layoutPointsNotification.setVisibility(View.GONE);
        }
        // Hides the topics section when the event's keyword list is null or empty. If the app
        // instance or the event is null, the whole condition is false and the section is shown.
        if(ConferenceApplication.getInstance() != null
                && ConferenceApplication.getInstance().getEvent() != null
                && ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null
                && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0)
                || (ConferenceApplication.getInstance().getEvent().getEventKeywords() == null))){
            layoutTopics.setVisibility(View.GONE);
        }else {
            layoutTopics.setVisibility(View.VISIBLE);
        }

        // setDetails and updateSocialMediaDetails both read user, which was set above.
        // setupSocialMediaVariables creates the Facebook callback manager and the Twitter button
        // that onActivityResult calls on every result.
        setDetails();

        //initialize textviews with links information
        updateSocialMediaDetails();

        //Initialize Social Media Callbacks and External Objects
        setupSocialMediaVariables();
    }

    /**
     * Fills the form from user. The photo loads only when an image URL exists, and the stored
     * orientation is passed so the loaded image can be rotated. With a null user the form stays
     * blank.
     */
    private void setDetails(){
        if(user != null){
            if(user.getImageUrl() != null){
                UiUtil.loadImageCircle(mContext, user.getImageUrl(), R.drawable.img_profile_placeholder_large, mProfileImage, user.getImageOrientation());
            }
            editTextFirstName.setText(user.getFirstName());
            editTextLastName.setText(user.getLastName());
            editTextCompany.setText(user.getCompany());
            editTextNumber.setText(user.getContactNumber());
            editTextPosition.setText(user.getPosition());
        }
    }

    /**
     * Repaints the four link rows from user. A network counts as linked when its field is non-null
     * and non-empty. A linked row gets its linked icon tinted with the event primary colour and a
     * visible display name. Otherwise the row gets the unlink icon in the hint colour and the name
     * is hidden. An unlink result sets the field to "", which takes the else branch.
     */
    private void updateSocialMediaDetails(){

        //Facebook Integration
        if((user != null) && (user.getFacebookId() != null) && (user.getFacebookId().length() > 0)){
            ThemeUtil.tintTextViewDrawableLeft(mContext,
                    textViewFBLabelLink, R.drawable.ic_facebook_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewFBLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            // The Facebook row shows the profile's first and last name; no name from Facebook is
            // stored.
            textViewFbDisplayName.setText(user.getFirstName() + " " + user.getLastName());
            textViewFbDisplayName.setVisibility(View.VISIBLE);
        }else {
            textViewFBLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook_unlink_small, 0, 0, 0);
            textViewFBLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewFbDisplayName.setVisibility(View.GONE);
        }

        //Twitter Integration
        if((user != null) && (user.getTwitterScreenName() != null) && (user.getTwitterScreenName().length() > 0)) {
            ThemeUtil.tintTextViewDrawableLeft(mContext,
                    textViewTwitterLabelLink, R.drawable.ic_twitter_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewTwitterLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            // The screen name is placed into the format_twitter string resource.
            textViewTwitterDisplayName.setText(String.format(Locale.getDefault(), getString(R.string.format_twitter), user.getTwitterScreenName()));
            textViewTwitterDisplayName.setVisibility(View.VISIBLE);
        }else{
            textViewTwitterLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_twitter_unlink_small, 0, 0, 0);
            textViewTwitterLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewTwitterDisplayName.setVisibility(View.GONE);
        }

        //LinkedIn Integration
        if((user != null) && (user.getLinkedinId() != null) && (user.getLinkedinId().length() > 0)){
            ThemeUtil.tintTextViewDrawableLeft(mContext,
                    textViewLinkedInLabelLink, R.drawable.ic_linkedin_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewLinkedInLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            // Like Facebook, the LinkedIn row shows the profile's own first and last name.
            textViewLinkedInDisplayName.setText(user.getFirstName() + " " + user.getLastName());
            textViewLinkedInDisplayName.setVisibility(View.VISIBLE);
        }else {
            textViewLinkedInLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_linkedin_unlink_small, 0, 0, 0);
            textViewLinkedInLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewLinkedInDisplayName.setVisibility(View.GONE);
        }

        //Instagram Integration
        if((user != null) && (user.getInstagramUsername() != null) && (user.getInstagramUsername().length() > 0)){
            ThemeUtil.tintTextViewDrawableLeft(mContext,
                    textViewInstagramLabelLink, R.drawable.ic_instagram_linked_small, mThemeUtil.getPrefsEventPrimaryColor());
            textViewInstagramLabelLink.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
            // Instagram is the only row that shows the stored account value as its display name.
            textViewDisplayNameInstagram.setText(user.getInstagramUsername());
            textViewDisplayNameInstagram.setVisibility(View.VISIBLE);
        }else {
            textViewInstagramLabelLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_instagram_unlink_small, 0, 0, 0);
            textViewInstagramLabelLink.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditTextHintTextColor));
            textViewDisplayNameInstagram.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so every back exit, including the toolbar close
        // button and dismissEditProfileActivity, uses the slide-down transition.
        AnimationUtil.slideToBottomTransition(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_profile, menu);
        // Returning true makes the inflated save item visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the update-profile item is handled; any other id is logged and reported as
        // unhandled.
        int id = item.getItemId();
        switch (id){
            case R.id.item_update_profile:
                Log.i(TAG, "User updated profile");
                // Saving needs the local user. Without it the screen shows a toast and closes
                // without writing anything.
                if(user != null){
                    updateUserQuery();
                } else {
                    ToastUtil.makeToast(mContext, "Sorry! Something went wrong please try again!");
                    finish();
                }
                // The points preference is stored immediately, whether or not the asynchronous
                // profile save that was just started succeeds.
                ConstantsHelper.setPrefsPointsNotification(mContext, switchCompatPoints.isChecked());
                return true;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
        }
        return false;
    }

    @Override
    public void onPositivePressed() {
        try {
            if((mSignOutDialog != null) && (mSignOutDialog.isAdded())){
                deletePushNotifTokenFromFirebase(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            }else if((mSwitchEventDialog != null) && (mSwitchEventDialog.isAdded())){
                // Clears the stored event id and activity area URI before opening the events list,
                // so the list starts with no selected event. This activity is not finished here.
                ConstantsHelper.removeEventId();
                ConstantsHelper.removeActivityAreaUri();
                startActivity(EventsListActivity.newIntent(mContext));
            }
        }catch (Exception e){
            e.printStackTrace();
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }

    }

    /**
     * Cancel needs no action from this activity.
     */
    @Override
    public void onNegativePressed() {

    }

    //Deletes this device's push notification token of the user from firebase, then signs out
    public void deletePushNotifTokenFromFirebase(String uid){
        // Deletes this device's token node at user-company-registration-tokens/uid/fixed
        // key/device key, then logs out. Writing null removes the node in Firebase. On Android O
        // and later, Build.getSerial needs READ_PHONE_STATE; without it no node is removed, but
        // logout still runs. A serial that is null or the text "null" is replaced by ANDROID_ID as
        // the device key.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            PermissionUtil phoneStatePermission = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
            if(phoneStatePermission.isPermissionGranted()){
                // Reached only when READ_PHONE_STATE is granted, which Build.getSerial requires.
                String serial = Build.getSerial();
                if(serial == null || serial.equals("null")){
                    String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                            .child(uid)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(androidID).setValue(null);
                }else{
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                            .child(uid)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(serial).setValue(null);
                }
            }
            // Logout and navigation start right after the removal is requested, without waiting
            // for the database write to finish.
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }else {
            // Before Android O the serial is read from the Build.SERIAL field with no permission
            // check.
            String serial = Build.SERIAL;
            if(serial == null || serial.equals("null")){
                String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                        .child(uid)
                        .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                        .child(androidID)
                        .setValue(null);
            }else{
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens")
                        .child(uid)
                        .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                        .child(serial)
                        .setValue(null);
            }
            // As on newer versions, logout follows the removal request without waiting for it to
            // complete.
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first handed to the Facebook, Twitter and LinkedIn SDKs so their own
        // request codes reach their callbacks. Only then are this activity's codes handled, and
        // only for RESULT_OK; anything else is just logged.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case REQUEST_CODE_TAKE_PROFILE_PICTURE:
                    try{
                        // A camera photo arrives as the small bitmap in the "data" extra. Clearing
                        // hasPhotoFromGallery makes uploadPhoto use selectedImageBitmap rather
                        // than the view's drawing cache.
                        hasPhotoFromGallery = false;
                        Bundle bundle = data.getExtras();
                        if(selectedImageBitmap != null){
                            // The previous bitmap is recycled first so that two full bitmaps are
                            // not held at once.
                            selectedImageBitmap.recycle();
                            selectedImageBitmap = null;
                        }

                        selectedImageBitmap = (Bitmap) bundle.get("data");
                        UiUtil.loadImageCircle(mContext,
                                selectedImageBitmap,
                                R.drawable.img_profile_placeholder_large,
                                mProfileImage);
                    }catch (OutOfMemoryError oom){
                        oom.printStackTrace();
                        hasPhotoFromGallery = false;
                        ToastUtil.makeToast(mContext, "Sorry, an out of memory error has occurred");
                    }
                    break;
                case REQUEST_CODE_READ_EXTERNAL_STORAGE://From gallery
                    try{
                        // The picked image is opened as a stream before the branch; only the
                        // non-file branch reads from it, and finally closes it in both cases.
                        final Uri fileUri = data.getData();
                        InputStream inputStream = getContentResolver().openInputStream(fileUri);
                        getContentResolver();
                        try {
                            // A URI whose text contains "files" is decoded from its path as a
                            // file. Any other URI is decoded from the content stream. Both results
                            // are rotated by ExifUtil before display. selectedImageBitmap is
                            // cleared in both cases, so uploadPhoto later takes the image from
                            // mProfileImage.
                            if(fileUri.toString().contains("files")){
                                hasPhotoFromGallery = true;
                                Log.e(TAG, "Loading image from file");
                                if(selectedImageBitmap != null){
                                    selectedImageBitmap.recycle();
                                    selectedImageBitmap = null;
                                }
                                final File file = new File(fileUri.getPath());
                                UiUtil.loadImageCircle(mContext,
                                        ExifUtil.rotateBitmap(mContext, Uri.fromFile(file), BitmapFactory.decodeFile(file.getPath())),
                                        R.drawable.img_profile_placeholder_large,
                                        mProfileImage);
                            }else {
                                hasPhotoFromGallery = true;
                                Log.e(TAG, "Attached photo");
                                if(selectedImageBitmap != null){
                                    selectedImageBitmap.recycle();
                                    selectedImageBitmap = null;
                                }
                                UiUtil.loadImageCircle(mContext,
                                        ExifUtil.rotateBitmap(mContext, fileUri, BitmapFactory.decodeStream(inputStream)),
                                        R.drawable.img_profile_placeholder_large,
                                        mProfileImage);

                            }
                        }catch (OutOfMemoryError oom){
                            oom.printStackTrace();
                            hasPhotoFromGallery = false;
                            ToastUtil.makeToast(mContext, "Sorry, an out of memory error has occurred");
                        }finally {
                            // Closes the stream whether or not decoding succeeded; a close failure
                            // is only printed.
                            if(inputStream != null){
                                try {
                                    inputStream.close();
                                }catch (IOException e){
                                    e.printStackTrace();
                                }
                            }
                        }

                    }catch(FileNotFoundException e){
                        // If the URI cannot be opened, no gallery photo is marked as pending.
                        hasPhotoFromGallery = false;
                        Log.e(TAG, "Error in retrieving photo", e);
                    }
                    break;
                case REQUEST_CODE_UNLINK:
                    if(data != null){
                        // A missing "unlink" extra gives -1, which matches no case, so nothing is
                        // cleared. Only the local user changes here; nothing is written to the
                        // database in this branch.
                        int socialMediaCheck = data.getIntExtra("unlink", -1);
                        if(user != null){
                            switch (socialMediaCheck){
                                case 0:
                                    user.setFacebookId("");
                                    break;
                                case 1:
                                    user.setTwitterScreenName("");
                                    break;
                                case 2:
                                    user.setLinkedinId("");
                                    break;
                                case 3:
                                    user.setInstagramUsername("");
                                    break;
                            }
                        }
                        // The rows are repainted even when user is null; all four then show as
                        // unlinked.
                        updateSocialMediaDetails();
                    }
                    break;
                case REQUEST_CODE_INSTAGRAM_PERMISSION:
                    if(resultCode == RESULT_OK){
                        if(data != null){
                            // The web view returns an InstagramProfile. Its username goes on user,
                            // and its access token is stored in preferences.
                            InstagramProfile profile = data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                            Log.i(TAG, "Retrieved instagram profile: " + profile.toString());
                            Toast.makeText(mContext, "Link successful", Toast.LENGTH_SHORT).show();
                            user.setInstagramUsername(profile.getUser().getUsername());
                            ConstantsHelper.setPrefsUserInstagramAccessToken(mContext, profile.getAccessToken());
                            updateSocialMediaDetails();
                        }else {
                            Log.w(TAG, "Instagram profile data is null");
                            Toast.makeText(mContext, "Failed to link. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }else{
            Log.w(TAG, "User cancelled request");
        }
    }

    /**
     * Writes the bitmap to a URI through UiUtil.getImageUri, loads that URI into the view with
     * Picasso using a circle transform, a placeholder and fit, and removes the saved URI once
     * loading succeeds.
     */
    public void loadImage(final Context context, Bitmap bitmap, final ImageView view){
        Log.e(TAG, "Loading Photo");
        final Uri uri = UiUtil.getImageUri(context, bitmap);

        ConferenceApplication.sPicasso.load(uri)
                .transform(new CircleTransform())
                .placeholder(R.drawable.img_profile_placeholder_large)
                .fit().
                into(view, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        // The saved URI is removed only after a successful load; on error it is
                        // left in place.
                        UiUtil.removeSaveUri(context,uri);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Uploads the new photo as JPEG at quality 100 to profilePhotoReference, then chains a request
     * for the download URL. A camera bitmap is compressed directly; otherwise the image currently
     * drawn in mProfileImage is used. On success the URL goes onto user, the app's current user is
     * replaced and the screen closes. A failed upload shows a toast and dismisses the progress
     * dialog.
     */
    private void uploadPhoto(){
        try{
            Log.e(TAG, "Uploading Photo");
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // This branch needs a live camera bitmap. A recycled bitmap cannot be compressed, so
            // it falls through to the drawing-cache branch.
            if(selectedImageBitmap != null && !selectedImageBitmap.isRecycled()){
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                profilePhotoReference.putBytes(data,metadata)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                // A failed upload skips the download-URL request. The completion
                                // listener below acts only when the chained task succeeds.
                                if(!task.isSuccessful()){
                                    Log.e(TAG, "Task not successful",task.getException());
                                    ((Activity)mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                UiUtil.showToastMessage(mContext,
                                                        "Sorry, your profile photo failed to upload, please try again");
                                                mUpdatingProfileProgressDialog.dismiss();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    return null;
                                }
                                // The download URL is read from userProfilePictureReference, not
                                // from the reference that was just uploaded to.
                                return userProfilePictureReference.getDownloadUrl();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if(task.isSuccessful()){
                                    if(selectedImageBitmap != null){
                                        selectedImageBitmap.recycle();
                                    }

                                    selectedImageBitmap = null;
                                    if(user != null){
                                        // user stores the download Uri as its image URL.
                                        user.setImageUrl(task.getResult());
                                        if(ConferenceApplication.getInstance() != null){
                                            ConferenceApplication.getInstance().setCurrentUser(user);
                                        }
                                    }
                                    // The progress dialog was already dismissed in updateKeywords
                                    // before the upload began, so success only needs to close the
                                    // screen.
                                    dismissEditProfileActivity();
                                }

                            }
                        });

            }else{
                //No usable bitmap (e.g. photo from gallery): upload what the profile image view shows
                if(selectedImageBitmap != null){
                    selectedImageBitmap = null;
                }

                // The drawing cache is the view's bitmap as drawn, so the uploaded image matches
                // the photo shown on screen. It is built only if none exists yet.
                if(mProfileImage.getDrawingCache() == null) {
                    mProfileImage.buildDrawingCache();
                }
                mProfileImage.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                profilePhotoReference.putBytes(data,metadata)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                if(!task.isSuccessful()){
                                    // The cache is dropped on failure so that a later attempt
                                    // rebuilds it from whatever the view shows then.
                                    mProfileImage.destroyDrawingCache();

                                    ((Activity)mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                UiUtil.showToastMessage(mContext,
                                                        "Sorry, your profile photo failed to upload, please try again");
                                                mUpdatingProfileProgressDialog.dismiss();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    return null;
                                }
                                return userProfilePictureReference.getDownloadUrl();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if(task.isSuccessful()){
                                    if(selectedImageBitmap != null){
                                        selectedImageBitmap.recycle();
                                    }
                                    selectedImageBitmap = null;
                                    if(user != null){
                                        user.setImageUrl(task.getResult());
                                        if(ConferenceApplication.getInstance() != null){
                                            ConferenceApplication.getInstance().setCurrentUser(user);
                                        }
                                    }
                                    dismissEditProfileActivity();
                                }else {
                                    // In this branch a failed URL request is logged; the screen
                                    // stays open.
                                    Log.e(TAG, "Exception Occurred: ",task.getException());
                                }
                            }
                        });
            }
        }catch (OutOfMemoryError oom){
            // Compressing a large bitmap can exhaust memory; the user is asked for a smaller photo
            // and nothing is uploaded.
            Log.e("OOM", "OOM HAS OCCURRED",oom);
            ToastUtil.makeToast(mContext, "OOM Error Occurred please upload a lower resolution photo");
        }
    }

    /**
     * Builds the bottom sheet with gallery and camera buttons. Each button dismisses the sheet,
     * records its choice in isCameraRoll and starts its picker only if the permission check
     * passes. When isPermissionGranted is false nothing is started here, and a grant comes back
     * through onRequestPermissionsResult.
     */
    private void setupChangeProfilePictureDialog(){
        //Initialize Bottom Sheet Dialog To Display buttons related to choosing picture
        mChangeProfilePhotoBottomSheetDialog = new BottomSheetDialog(mContext);
        // Tapping outside or pressing back closes the sheet without choosing a photo.
        mChangeProfilePhotoBottomSheetDialog.setCancelable(true);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_profile_photo, null, false);
        //This is to access gallery media
        Button buttonGallery = view.findViewById(R.id.button_gallery);
        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCameraRoll = true;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                if(permissionUtil.isPermissionGranted()){
                    // Picks from the external image store, limited to image types and wrapped in a
                    // chooser titled with the choose-photo label.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
            }
        });

        //This is to take a new photo using camera
        Button buttonTakePicture = view.findViewById(R.id.button_take_picture);
        buttonTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCameraRoll = false;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                if(permissionUtil.isPermissionGranted()){
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no app can capture a photo; in that case
                    // the camera is not started, which avoids an ActivityNotFoundException.
                    if(intent.resolveActivity(getPackageManager()) != null){
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                    }
                }
            }
        });

        mChangeProfilePhotoBottomSheetDialog.setContentView(view);
    }

    /**
     * Copies the form into user and writes user.toEditProfile() with updateChildren. An empty
     * first name, last name, number or company keeps the stored value, while an empty position
     * clears it: saving with first name "" and position "" keeps the old first name and sets
     * position to "". On success the keywords step runs next; on error a network toast is shown
     * and the dialog is dismissed.
     */
    private void updateUserQuery(){
        String firstName = editTextFirstName.getText().toString();
        String lastName = editTextLastName.getText().toString();
        String company = editTextCompany.getText().toString();
        String position = editTextPosition.getText().toString();
        String contactNumber = editTextNumber.getText().toString();
        if(!TextUtils.isEmpty(firstName)){
            user.setFirstName(firstName);
        }
        if(!TextUtils.isEmpty(lastName)){
            user.setLastName(lastName);
        }
        if(!TextUtils.isEmpty(contactNumber)){
            user.setContactNumber(contactNumber);
        }
        if(!TextUtils.isEmpty(company)){
            user.setCompany(company);
        }
        if(!TextUtils.isEmpty(position)){
            user.setPosition(position);
        }else{
            user.setPosition("");
        }

        //Get current keywords that user chose
        user.setChosenKeywords(keywordAdapter.getKeywords());

        // Without a database reference from onCreate nothing is written and the screen stays open
        // with a toast.
        if(databaseReference != null){
            // The dialog stays up across the profile write, the keyword write and, when the
            // keyword step succeeds, is dismissed there before any photo upload.
            mUpdatingProfileProgressDialog.show();
            databaseReference.updateChildren(user.toEditProfile(), new DatabaseReference.CompletionListener(){
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if(databaseError == null){
                                Log.i(TAG, "Successfully updated user details");
                                // RESULT_OK is set as soon as the profile fields are saved, even
                                // if a later step fails.
                                setResult(RESULT_OK);
                                updateKeywords();
                            }else {
                                Log.e(TAG, "Error in updating user",databaseError.toException());
                                try {
                                    UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                                    mUpdatingProfileProgressDialog.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            // Cancels any onDisconnect operations queued at this user's path.
            databaseReference.onDisconnect().cancel();
        }else {
            ToastUtil.makeToast(mContext, "Sorry! Something went wrong please try again!");
        }
    }
    /**
     * Builds a map from keyword id to true for checked keywords and to null for unchecked ones,
     * and applies it under event-user-keywords/event id/uid. In updateChildren a null value
     * deletes that child. For example, a checked and b unchecked gives a: true, b: null, so a is
     * stored and b is removed. Keywords missing from the adapter are left untouched.
     */
    private void updateKeywords(){
        Map<String, Object> keywordMap = new HashMap<>();
        ArrayList<Keyword> keywordArrayList = keywordAdapter.getKeywords();
        for(Keyword keyword : keywordArrayList){
            if(keyword.isChecked()){
                keywordMap.put(keyword.getKeywordId(),true);
            }else {
                keywordMap.put(keyword.getKeywordId(),null);
            }
        }

        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child("event-user-keywords")
                .child(ConferenceApplication.getInstance().getEvent().getEventId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .updateChildren(keywordMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // On success the dialog is dismissed and the app's current user is updated
                        // with the chosen keywords. Then either the pending photo is uploaded or
                        // the screen closes. On failure the dialog is dismissed, the error is
                        // logged and the screen stays open.
                        if(databaseError == null){
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Log.d(TAG, "Updating of user keywords succeeded");
                            if(user != null){
                                user.setChosenKeywords(keywordAdapter.getKeywords());
                                if(ConferenceApplication.getInstance() != null){
                                    ConferenceApplication.getInstance().setCurrentUser(user);
                                }
                            }
                            // A camera bitmap or a gallery pick means there is a photo to upload;
                            // uploadPhoto closes the screen itself after a successful upload.
                            if((selectedImageBitmap != null) || (hasPhotoFromGallery)){
                                uploadPhoto();
                            }else {
                                if(ConferenceApplication.getInstance() != null){
                                    ConferenceApplication.getInstance().setCurrentUser(user);
                                }
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                dismissEditProfileActivity();
                            }
                        }else {
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Log.e(TAG, "Updating of user keywords failed", databaseError.toException());
                        }
                    }
                });
    }

    /**
     * Closes the screen with RESULT_OK. When opened from a fragment it goes back through
     * onBackPressed, which already plays the slide-down transition. Otherwise it returns an intent
     * naming ViewProfileActivity, finishes and plays the same transition.
     */
    private void dismissEditProfileActivity(){
        if(isFromFragment){
            setResult(RESULT_OK);
            onBackPressed();
        }else {
            setResult(RESULT_OK, new Intent(mContext, ViewProfileActivity.class));
            finish();
            AnimationUtil.slideToBottomTransition((AppCompatActivity)mContext);
        }
    }

    /**
     * Set in onCreate; uploadPhoto reads the photo's download URL from it.
     */
    private StorageReference userProfilePictureReference;

    /**
     * Setup variable to perform social media operations
     */
    private void setupSocialMediaVariables(){
        //Facebook Setup
        mFacebookCallbackManager = CallbackManager.Factory.create();

        //Twitter Setup
        mTwitterLoginButton = new TwitterLoginButton(mContext);
        // On success the Twitter screen name is stored on user and the rows are repainted. The
        // active Twitter session is then cleared, so only the screen name is kept. Failures are
        // only logged.
        mTwitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.i(TAG, "Twitter login successful");
                if(result.data != null){
                    String userName = result.data.getUserName();
                    if(user != null){
                        user.setTwitterScreenName(userName);
                    }
                    updateSocialMediaDetails();
                }else {
                    Log.w(TAG, "Result data is null");
                }
                // Runs even when result.data is null, so no Twitter session is left active after
                // any successful callback.
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "Twitter login failed", exception);
            }
        });
    }

    private void linkFacebook(){
        // The login is started before the callback is registered. Its result arrives later through
        // onActivityResult and the callback manager, by which time the callback is in place. Each
        // link attempt registers a callback again.
        LoginManager.getInstance().logInWithReadPermissions(((Activity)mContext), Arrays.asList("public_profile"));
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook login successful: " + loginResult.getAccessToken().toString());
                // After login, a Graph me request fetches id, name and link. Only the id is kept
                // on user, and the Facebook session is logged out afterwards. A Graph error is
                // only logged.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if(error != null){
                                    Log.e(TAG, "Error code received: " + error.getErrorCode());
                                }else {
                                    // LOWER_CASE_WITH_UNDERSCORES maps snake_case JSON keys onto
                                    // FacebookUser's camelCase fields.
                                    FacebookUser facebookUser = new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                            .create()
                                            .fromJson(object.toString(), FacebookUser.class);

                                    Log.i(TAG, "Retrieved Facebook user: " + facebookUser.toString());
                                    if(user != null){
                                        user.setFacebookId(facebookUser.getId());
                                    }
                                    updateSocialMediaDetails();
                                    // Logs out only on a successful Graph response; when the
                                    // request fails the Facebook session stays.
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });
                Bundle bundle = new Bundle();
                // Limits the me request to the id, name and link fields.
                bundle.putString("fields", "id,name,link");
                request.setParameters(bundle);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login error: " + error.getMessage(), error);
            }
        });
    }

    private void linkInstagram(){
        // The web view activity runs the Instagram login and returns an InstagramProfile to
        // onActivityResult.
        startActivityForResult(InstagramWebViewActivity.newIntent(mContext), REQUEST_CODE_INSTAGRAM_PERMISSION);
    }


    private void linkLinkedIn(){

        // Starts a LinkedIn session with the basic profile scope. After authorisation it requests
        // the signed-in member's profile as JSON, and on a 200 response it stores the profile URL
        // from siteStandardProfileRequest as the LinkedIn id. Any other status is only logged, and
        // auth or API errors are only logged.
        LISessionManager.getInstance(getApplicationContext())
                .init((Activity) mContext, Scope.build(Scope.R_BASICPROFILE), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                Log.i(TAG, "LinkedIn login successful");
                //Once logged in, fetch the user's LinkedIn profile
                LISession session = LISessionManager.getInstance(getApplicationContext()).getSession();
                // Logs only whether an access token exists, never the token itself.
                Log.d(TAG, "Retrieved session, access token present: " + (session.getAccessToken() != null));

                APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                apiHelper.getRequest(mContext, "https://api.linkedin.com/v1/people/~?format=json",
                        new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                Log.i(TAG,
                                        "LinkedIn success response code: " + apiResponse.getStatusCode());
                                Log.i(TAG,
                                        "LinkedIn response details: " + apiResponse.getResponseDataAsString());
                                // Only status 200 is parsed; any other code leaves user unchanged.
                                switch (apiResponse.getStatusCode()){
                                    case 200:
                                        JSONObject jsonObject = apiResponse.getResponseDataAsJson();
                                        Gson gson = new Gson();
                                        LinkedInUserProfile linkedInUserProfile = gson.fromJson(jsonObject.toString(), LinkedInUserProfile.class);
                                        Log.d(TAG, "Retrieved LinkedIn User: " + linkedInUserProfile.toString());
                                        if(user != null){
                                            // The stored LinkedIn value is the standard profile
                                            // URL, and any non-empty value makes
                                            // updateSocialMediaDetails show the row as linked.
                                            user.setLinkedinId(linkedInUserProfile.getSiteStandardProfileRequest().getUrl());
                                        }
                                        updateSocialMediaDetails();
                                        break;
                                    default:
                                        Log.w(TAG, "No implementaton for status code: " + apiResponse.getStatusCode());
                                        break;
                                }
                            }

                            @Override
                            public void onApiError(LIApiError liApiError) {
                                Log.e(TAG, "Error with LinkedIn API request", liApiError);
                            }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {
                Log.e(TAG, "LinkedIn login error: " + error.toString());
            }
        }, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each handled code re-checks the grant and then uses isCameraRoll to open the gallery or
        // the camera. An empty grantResults array, which occurs when the request is interrupted,
        // is treated as a denial and shows the denied toast.
        switch (requestCode){
            case REQUEST_CODE_TAKE_PROFILE_PICTURE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Under this code the gallery opens directly, while the camera also needs
                    // WRITE_EXTERNAL_STORAGE to be granted already.
                    if (isCameraRoll) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                    } else {
                        PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionUtil.isPermissionGranted()) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }
                    }
                }else {
                    //Permission is not granted
                    ToastUtil.makeToast(mContext,"Sorry, user permission is denied");
                }
                break;
            case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Under this code nothing opens unless WRITE_EXTERNAL_STORAGE is granted, and
                    // the camera additionally needs CAMERA.
                    PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil permUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if (permissionUtil.isPermissionGranted()) {
                        if(!isCameraRoll) {
                            if(permUtil.isPermissionGranted()){
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        }else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent,
                                    getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                }else {
                    //Permission is not granted
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            case REQUEST_CODE_UNLINK:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Under this code either picker opens only when CAMERA is granted, including
                    // the gallery.
                    PermissionUtil permUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if(permUtil.isPermissionGranted()){
                        if(!isCameraRoll){
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent,
                                    getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                }else {
                    //Permission is not granted
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialogs still showing when the activity stops are dismissed, so they are not left
        // attached when the user comes back.
        if((mSignOutDialog != null) && (mSignOutDialog.isAdded()) && (mSignOutDialog.isVisible())){
            mSignOutDialog.dismiss();
        }

        if((mSwitchEventDialog != null) && (mSwitchEventDialog.isAdded()) && (mSwitchEventDialog.isVisible())){
            mSwitchEventDialog.dismiss();
        }

        // The progress dialog is dismissed even while a save is still running; the completion
        // handlers dismiss it again inside try blocks.
        if(mUpdatingProfileProgressDialog != null){
            mUpdatingProfileProgressDialog.dismiss();
        }
    }
}
