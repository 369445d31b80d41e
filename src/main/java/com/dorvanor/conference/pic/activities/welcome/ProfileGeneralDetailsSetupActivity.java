/*
 * A welcome-flow screen where a signed-in user sets a first name, last name, company, position and
 * profile photo. On create it loads data through a chain of LiveData observers. With the
 * single-event preference set, it loads the event, then its tracks, then its keywords, then the
 * user. Otherwise it loads only the user. Each observer removes itself after its first delivery,
 * so the chain runs once. A user who has logged in before is sent straight on to the dashboard or
 * the events list. Next merges the non-empty fields into the user's database node, uploads the
 * chosen photo if there is one, and then opens the contact-details step.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.ExifUtil;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.Track;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.repositories.EventsRepository;
import com.dorvanor.conference.pic.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.pic.repositories.KeywordRepository;
import com.dorvanor.conference.pic.repositories.TracksRepository;
import com.dorvanor.conference.pic.repositories.UserRepository;
import com.dorvanor.conference.pic.viewmodels.EventsViewModel;
import com.dorvanor.conference.pic.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.pic.viewmodels.KeywordViewModel;
import com.dorvanor.conference.pic.viewmodels.TracksViewModel;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileGeneralDetailsSetupActivity extends AppCompatActivity {

    /**
     * Log tag taken from the class's simple name.
     */
    private final static String TAG = ProfileGeneralDetailsSetupActivity.class.getSimpleName();

    /**
     * Activity request codes: they are passed to startActivityForResult and switched on in
     * onActivityResult. The permission callback at the end matches its own literal codes through a
     * separate callback.
     */
    public final static int REQUEST_CODE_TAKE_PROFILE_PICTURE = 1;
    public final static int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;

    /**
     * NEW_TASK together with CLEAR_TASK empties the current task, so this screen starts as its
     * root. Back from here leaves the app instead of returning to the launching screen.
     */
    public static Intent newIntent(Context packageContext){
        Intent newIntent = new Intent(packageContext, ProfileGeneralDetailsSetupActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return newIntent;
    }

    private Button mChangeProfileImageButton;
    private EditText mFirstNameEditText;
    private EditText mLastNmaeEditText;
    private EditText mCompanyEditText;
    private EditText mPositionEditText;
    private Button mSkipButton;
    private Button mNextButton;
    private ImageView mProfileImage;

    private Toolbar mToolbar;
    private TextView mToolbarCenterTitleText;

    /**
     * Two separate dialogs: one covers the load chain in onCreate, the other covers saving and
     * uploading after Next.
     */
    private ProgressDialog mRetrievingUserDetailsProgressDialog;
    private ProgressDialog mUpdatingProfileProgressDialog;

    /**
     * Points at the current user's node; updateUserQuery merges edited fields into it.
     */
    private DatabaseReference mUserDatabaseReference;

    /**
     * Holds the most recent upload started by uploadPhoto.
     */
    private UploadTask uploadTask;

    /**
     * Storage location for the profile photo. It stays null if building it in onCreate throws.
     */
    private StorageReference profilePhotoReference;

    /**
     * Both hold this activity, so the anonymous listeners and observers can reach it, since this
     * inside them means the listener itself.
     */
    private Context mContext;
    private LifecycleOwner lifecycleOwner;

    /**
     * Null until the user observer delivers a user. The later load steps, the login-status write
     * and updateUserQuery all read it.
     */
    private User mUser;
    private BottomSheetDialog mChangeProfilePhotoBottomSheetDialog;
    private EventsViewModel eventsViewModel;
    /**
     * True after the gallery button and false after the camera button. onRequestPermissionsResult
     * reads it to decide which picker to open once a permission is granted.
     */
    private Boolean isCameraRoll = false;
    private KeywordViewModel keywordViewModel;
    /**
     * The photo picked or taken, not yet uploaded. The previous one is recycled before it is
     * replaced, and a non-null value makes Next call uploadPhoto.
     */
    private Bitmap selectedImageBitmap;
    private UserViewmodel userViewmodel;
    /**
     * Set only on the single-event path. When it stays null, the user's chosen keywords are not
     * loaded.
     */
    private Event mEvent;
    private TracksViewModel eventTracksViewModel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_general_details_setup);

        // Built from the application's root reference and the signed-in user's uid, so a Firebase
        // user must exist before this screen starts.
        mUserDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getFirebaseUser().getUid());

        // Prefers the application's storage instance and falls back to the default FirebaseStorage
        // instance. Any exception is printed and leaves profilePhotoReference null.
        try{
            if(ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getRootFirebaseStorage() != null) {
                profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(ConferenceApplication.getInstance().getRootFirebaseStorage());
            } else {
                profilePhotoReference = StorageHelper.getStorageRefWriteForUserProfile(FirebaseStorage.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mContext = this;
        lifecycleOwner = this;

        // ViewModelProviders.of(this) scopes each view model to this activity, so it survives
        // configuration changes. All five calls pass a null factory, so the default factory is
        // used.
        eventsViewModel = getViewModelProvider(this, null).get(EventsViewModel.class);
        userViewmodel = getViewModelProvider(this, null).get(UserViewmodel.class);
        eventTracksViewModel = getViewModelProvider(this, null).get(TracksViewModel.class);
        keywordViewModel = getViewModelProvider(this, null).get(KeywordViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(this, null).get(FirebaseStorageImageViewModel.class);

        // Each repository must be set through init before the getters used in the load chain are
        // called. Event-based repositories take the event id from preferences, and the user
        // repository takes the uid.
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mContext), null));
        keywordViewModel.init(new KeywordRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventTracksViewModel.init(new TracksRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));
        userViewmodel.init(new UserRepository(ConferenceApplication.getInstance().getFirebaseUser().getUid()));

        // Both dialogs are created up front but shown only when loading or saving starts.
        mRetrievingUserDetailsProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_retrieving_user_details));
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_updating_profile));

        // The bottom sheet is built once here and only shown by the change-photo button.
        setupChangeProfilePictureDialog();

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, false);

        mToolbarCenterTitleText = (TextView) findViewById(R.id.text_toolbar_center_title);
        // The title is the welcome format string filled with the app name.
        mToolbarCenterTitleText.setText(String.format(getString(R.string.format_welcome_profile_set_up), getString(R.string.app_name)));

        mProfileImage = (ImageView) findViewById(R.id.image_profile);
        mChangeProfileImageButton = (Button) findViewById(R.id.button_change_profile_photo);

        mChangeProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChangeProfilePhotoBottomSheetDialog.show();
            }
        });

        mFirstNameEditText = (EditText) findViewById(R.id.edit_text_first_name);

        mLastNmaeEditText = (EditText) findViewById(R.id.edit_text_last_name);

        mCompanyEditText = (EditText) findViewById(R.id.edit_text_company);

        mPositionEditText = (EditText) findViewById(R.id.edit_text_position);

        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip saves nothing from the form. It only sets the preference that marks the
                // welcome page as skipped, then leaves: to the dashboard when the single-event
                // preference is set, otherwise to the events list.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);

                if(ConstantsHelper.getPrefsSingleEventOnly(mContext)){
                    //Show Dashboard for single event
                    Intent dashboardIntent = DashboardActivity.newIntent(mContext);
                    startActivity(dashboardIntent);
                } else {
                    //Show Multiple events
                    Intent eventsIntent = EventsListActivity.newIntent(mContext);
                    startActivity(eventsIntent);
                }
            }
        });

        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All saving, optional photo upload and navigation to the next step start from
                // here.
                updateUserQuery();
            }
        });

        // This may leave the screen at once if the user has logged in before. With a single event,
        // the event is loaded first, for the topic and session steps that follow the contact step.
        if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
            getEventQuery();
        } else {
            getUserLoggedInDetails();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The cache is cleared only when the activity is really finishing. A rotation would
        // otherwise delete files while the same screen is rebuilt.
        if(!isChangingConfigurations()){
            deleteTempFiles(getCacheDir());
        }
    }

    /**
     * Passing a factory selects it, and passing null uses the default ViewModelProviders factory.
     * Every call in this class passes null.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity activity, @Nullable ViewModelProvider.Factory factory) {
        if (factory != null) {
            return ViewModelProviders.of(activity, factory);
        } else {
            return ViewModelProviders.of(activity);
        }
    }

    /**
     * Deletes depth first: subdirectories are recursed, plain files are deleted, and finally the
     * given file or directory itself is deleted. Only the last delete's result is returned, so
     * failures on children are ignored. Example: for cache/a/b.jpg it deletes b.jpg, then a, then
     * cache. When listFiles returns null, the children are skipped.
     */
    private boolean deleteTempFiles(File file) {
        if(file.isDirectory()) {
            File[] children = file.listFiles();
            if(children != null) {
                for(File child : children) {
                    //recursively clear directories
                    if(child.isDirectory())
                        deleteTempFiles(child);
                    else
                        child.delete();
                }
            }
        }
        return file.delete();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Sets users/<uid>/has_logged_in to true through the default database instance. On success the
     * in-memory user flag is updated too, so code that reads mUser afterwards sees the new state.
     * A failed task is only logged, and an exception while building the path is caught and logged.
     */
    private void writeLoginStatus(){
        try {
            FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("has_logged_in")
                    .setValue(true)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            if(task.isSuccessful()) {
                                Log.v(TAG, "Task successful");
                                mUser.setHasLoggedIn(true);
                            } else {
                                Log.e(TAG, "Task not successful", task.getException());
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Login Status Exception", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled picker or camera just logs and leaves the current
        // photo in place.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case ProfileGeneralDetailsSetupActivity.REQUEST_CODE_TAKE_PROFILE_PICTURE:
                    // ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail Bitmap
                    // in the "data" extra, and that thumbnail becomes the photo to upload.
                    Bundle extras = data.getExtras();
                    // Recycling the old bitmap frees its pixel memory before the new one replaces
                    // it. The field is nulled so no recycled bitmap stays referenced.
                    if(selectedImageBitmap != null) {
                        selectedImageBitmap.recycle();
                        selectedImageBitmap = null;
                    }

                    selectedImageBitmap = (Bitmap) extras.get("data");
                    UiUtil.loadImageCircle(mContext, selectedImageBitmap, R.drawable.img_profile_placeholder_large, mProfileImage);
                    break;
                case ProfileGeneralDetailsSetupActivity.REQUEST_CODE_READ_EXTERNAL_STORAGE:
                    try {
                        // The picked item comes back as a content URI. A missing file throws
                        // FileNotFoundException, which is logged and leaves the current photo
                        // unchanged.
                        Uri photoUri = data.getData();
                        InputStream iStream =  getContentResolver().openInputStream(photoUri);
                        // URIs whose string contains "files" and all others are read through the
                        // content resolver stream opened above.
                        if(photoUri.toString().contains("files")){
                            if(selectedImageBitmap != null) {
                                selectedImageBitmap.recycle();
                                selectedImageBitmap = null;
                            }

                            // The full-size image is decoded into selectedImageBitmap, which
                            // uploadPhoto later compresses. The screen shows the bitmap that
                            // ExifUtil.rotateBitmap returns for that URI.
                            selectedImageBitmap = BitmapFactory.decodeStream(iStream);
                            Bitmap bitmap = ExifUtil.rotateBitmap(mContext, photoUri, selectedImageBitmap);

                            UiUtil.loadImageCircle(mContext, bitmap, R.drawable.img_profile_placeholder_large, mProfileImage);
                        } else {

                            if(selectedImageBitmap != null) {
                                selectedImageBitmap.recycle();
                                selectedImageBitmap = null;
                            }

                            selectedImageBitmap = BitmapFactory.decodeStream(iStream);
                            Bitmap bitmap = ExifUtil.rotateBitmap(mContext, photoUri, selectedImageBitmap);

                            UiUtil.loadImageCircle(mContext, bitmap, R.drawable.img_profile_placeholder_large, mProfileImage);
                        }
                        // The stream is closed after decoding. A failure to close is only logged.
                        try {
                            iStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error in closing photo stream", e);
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Error in retrieving photo", e);
                    }
                    break;

                default:
                    break;
            }
        } else {
            Log.w(TAG, "User cancelled request");
        }
    }

    /**
     * Compresses a JPEG at quality 100, tagged image/jpeg, and puts the bytes at
     * profilePhotoReference. Success dismisses the saving dialog and opens the contact-details
     * step. Failure shows a toast and stays on this screen.
     */
    private void uploadPhoto(){
        try{
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // The source is the selected bitmap when it is still usable. Otherwise it is whatever
            // the profile ImageView currently draws.
            if(selectedImageBitmap != null && !(selectedImageBitmap.isRecycled())) {
                // Quality 100 gives the largest JPEG, and the whole byte array is held in memory.
                // An OutOfMemoryError from this step is caught at the end of the method.
                selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] data = byteArrayOutputStream.toByteArray();

                uploadTask = profilePhotoReference.putBytes(data, metadata);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("Upload", "Upload Failure");
                        e.printStackTrace();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                }catch (Exception exception){
                                    exception.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Log.e("Upload", "Upload Success");
                        mUpdatingProfileProgressDialog.dismiss();

                        Intent contactDetails = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(contactDetails);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                });
            } else {

                // Reached when the bitmap has been recycled. Dropping the reference leaves no
                // recycled bitmap in the field.
                if(selectedImageBitmap != null) {
                    selectedImageBitmap = null;
                }

                // The drawing cache is built on demand, so compress has a bitmap of what the
                // ImageView shows, such as the loaded photo or the placeholder.
                if (mProfileImage.getDrawingCache() == null) {
                    mProfileImage.buildDrawingCache();
                }

                mProfileImage.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] data = byteArrayOutputStream.toByteArray();
                uploadTask = profilePhotoReference.putBytes(data, metadata);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("Upload", "Upload Failure");
                        e.printStackTrace();

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                    mUpdatingProfileProgressDialog.dismiss();
                                }catch (Exception exception){
                                    exception.printStackTrace();
                                }
                            }
                        });
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                }catch (Exception exception){
                                    exception.printStackTrace();
                                }
                            }
                        });

                        Intent contactDetails = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(contactDetails);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            Log.e("OOM", "OOM HAS OCCURRED", e);

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mUpdatingProfileProgressDialog.dismiss();
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            });

            ToastUtil.makeToast(mContext, "OOM Error Occurred please upload a lower resolution photo");
        }

    }

    /**
     * Each button sets isCameraRoll and closes the sheet before checking its permission. When the
     * check fails, nothing is started here; if a grant later arrives, onRequestPermissionsResult
     * uses isCameraRoll to open the same picker.
     */
    private void setupChangeProfilePictureDialog() {
        mChangeProfilePhotoBottomSheetDialog = new BottomSheetDialog(mContext);
        mChangeProfilePhotoBottomSheetDialog.setCancelable(true);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_profile_photo, null, false);

        Button galleryButton = (Button) view.findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCameraRoll = true;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionUtil.isPermissionGranted()) {
                    Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    imagePickerIntent.setType("image/*");
                    startActivityForResult(Intent.createChooser(imagePickerIntent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
            }
        });

        Button takePictureButton = (Button) view.findViewById(R.id.button_take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCameraRoll = false;
                mChangeProfilePhotoBottomSheetDialog.dismiss();
                PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                // The camera path needs only the CAMERA permission here; the permission callback
                // below may also require write access.
                if (permissionUtil.isPermissionGranted()) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, ProfileGeneralDetailsSetupActivity.REQUEST_CODE_TAKE_PROFILE_PICTURE);
                    }
                }
            }
        });

        mChangeProfilePhotoBottomSheetDialog.setContentView(view);
    }

    /**
     * Copies mUser into the form. The photo is loaded only when an image URL is set, using the
     * stored orientation. A null field gives an empty EditText, because setText(null) shows no
     * text.
     */
    private void updateUI(){
        if(mUser != null) {
            Log.d(TAG, "User retrieved: " + mUser.toString());

            if (mUser.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, mUser.getImageUrl(), R.drawable.img_profile_placeholder_large, mProfileImage, mUser.getImageOrientation());
            }

            mFirstNameEditText.setText(mUser.getFirstName());
            mLastNmaeEditText.setText(mUser.getLastName());
            mCompanyEditText.setText(mUser.getCompany());
            mPositionEditText.setText(mUser.getPosition());
        } else {
            Log.e(TAG, "User is null. Cannot update UI");
        }
    }

    /**
     * First step of the single-event chain. It shows the loading dialog, and when the main event
     * is null the chain goes no further.
     */
    private void getEventQuery(){
        mRetrievingUserDetailsProgressDialog.show();

        eventsViewModel.getMainEvent().observe(this, new Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                if(event != null) {
                    mEvent = event;
                    getEventTracksList();
                }

                // Removing every observer after the first callback means only the first delivered
                // event is used, even if the LiveData emits again.
                eventsViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventTracksList(){
        // Runs only after mEvent was set in getEventQuery. A null track list still moves on to
        // keywords, leaving the event's tracks unset.
        eventTracksViewModel.getTrackList().observe(lifecycleOwner, new Observer<List<Track>>() {
            @Override
            public void onChanged(@Nullable List<Track> tracks) {

                if(tracks != null) {
                    mEvent.setEventTracks(new ArrayList<>(tracks));
                    getEventKeywordsList();
                } else {
                    getEventKeywordsList();
                }

                eventTracksViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    /**
     * With or without keywords, the event is published to ConferenceApplication before the user is
     * loaded. Later screens can then read it from there.
     */
    private void getEventKeywordsList(){
        keywordViewModel.getEventKeywordList().observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if(keywords != null) {
                    mEvent.setEventKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                } else {
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                }

                keywordViewModel.removeAllObservers(lifecycleOwner);
            }
        });
    }

    /**
     * Takes the first delivered user and starts the profile-picture lookup at once. A returning
     * user sets the skip preference and leaves. A new user gets has_logged_in written and, when an
     * event was loaded, has their chosen keywords fetched. A null user leaves mUser unset.
     */
    private void getUserLoggedInDetails() {
        userViewmodel.getUserData(null).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                if(user != null) {
                    mUser = user;

                    getUserProfilePicture();

                    if(mUser.isHasLoggedIn()){
                        ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);

                        // The saved event id decides the target. For example, an empty string
                        // gives length 0 and opens the events list; any non-empty id opens the
                        // dashboard.
                        if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
                            Intent dashBoard = DashboardActivity.newIntent(mContext);
                            startActivity(dashBoard);
                        } else {
                            Intent eventsList = EventsListActivity.newIntent(mContext);
                            startActivity(eventsList);
                        }
                    } else {
                        writeLoginStatus();
                        // The topic step lists the event's keywords with the user's choices checked.
                        if (mEvent != null) {
                            getEventUserSelectedKeywordsList();
                        }
                    }

                }

                userViewmodel.removeObservers(lifecycleOwner);
            }
        });
    }

    /**
     * Looks up the storage URI of the user's photo by user key and sets it on mUser when found. It
     * then publishes the user, dismisses the loading dialog and refreshes the form. This can run
     * alongside the keyword lookup, and dismissing an already hidden dialog has no effect.
     */
    private void getUserProfilePicture(){
        firebaseStorageImageViewModel.getUserProfileUri(mUser.getUserKey()).observe(lifecycleOwner, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                if (uri != null) {
                    mUser.setImageUrl(uri);
                }

                ConferenceApplication.getInstance().setCurrentUser(mUser);
                mRetrievingUserDetailsProgressDialog.dismiss();
                updateUI();
                firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
            }
        });
    }

    private void getEventUserSelectedKeywordsList(){
        // The event's keyword list is passed as the LiveData's current value, which the
        // single-event chain has already loaded. The resulting list becomes the user's chosen
        // keywords.
        keywordViewModel.getUserKeywordList(ConstantsHelper.getPrefsEventId(mContext), mUser.getUserKey(), keywordViewModel.getEventKeywordList().getValue()).observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null) {
                    mUser.setChosenKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setCurrentUser(mUser);

                    // Both branches publish the user and refresh the form. The keyword branch
                    // first stores the returned keywords on mUser.
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    updateUI();
                } else {
                    mRetrievingUserDetailsProgressDialog.dismiss();
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    updateUI();
                }

                keywordViewModel.removeAllObservers(lifecycleOwner);

            }
        });
    }

    /**
     * Empty fields do not overwrite stored values. For example, if company is left blank, mUser
     * keeps its previous company, and only the fields that were typed change.
     */
    private void updateUserQuery(){
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNmaeEditText.getText().toString();
        String company = mCompanyEditText.getText().toString();
        String position = mPositionEditText.getText().toString();

        if(!(TextUtils.isEmpty(firstName))) {
            mUser.setFirstName(firstName);
        }

        if(!(TextUtils.isEmpty(lastName))) {
            mUser.setLastName(lastName);
        }

        if(!(TextUtils.isEmpty(company))) {
            mUser.setCompany(company);
        }

        if(!(TextUtils.isEmpty(position))) {
            mUser.setPosition(position);
        }

        Log.d(TAG, "Updated user: " + mUser.toString());


        // The edited user is published to the application before the database write finishes.
        // Later screens see the edits even if the write is still pending.
        ConferenceApplication.getInstance().setCurrentUser(mUser);
        mUpdatingProfileProgressDialog.show();

        // updateChildren merges only the keys in toMapDetails into the user's node and leaves
        // other children untouched. The photo upload starts only after this write succeeds.
        mUserDatabaseReference.updateChildren(mUser.toMapDetails(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.i(TAG, "Successfully updated user details");


                    // With a chosen photo, navigation is left to uploadPhoto's success callback.
                    // Without one, the screen moves on straight away.
                    if(selectedImageBitmap != null) {
                        uploadPhoto();
                    } else {
                        try {
                            mUpdatingProfileProgressDialog.dismiss();
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }

                        Intent userContact = ProfileContactDetailsSetupActivity.newIntent(mContext);
                        startActivity(userContact);
                        AnimationUtil.slideToLeftTransition((AppCompatActivity) mContext);
                    }
                } else {
                    // A failed write keeps the user on this screen with a network-error toast, so
                    // Next can be pressed again.
                    Log.e(TAG, "Error in updating user", databaseError.toException());

                    try{
                        UiUtil.showToastMessage(mContext, getString(R.string.message_network_error));
                        mUpdatingProfileProgressDialog.dismiss();
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            }
        });

        // Cancels any onDisconnect operations queued at the user's node. This runs right after the
        // write is queued, not after it completes.
        mUserDatabaseReference.onDisconnect().cancel();
    }

    private void handleDatabaseError(DatabaseError databaseError) {
        if (mRetrievingUserDetailsProgressDialog != null && mRetrievingUserDetailsProgressDialog.isShowing()) {
            try {
                mRetrievingUserDetailsProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "Error in retrieving User in db", databaseError.toException());
        showRetryConnectionDialog();
    }

    private void showRetryConnectionDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("Network Error")
                .setMessage("Unable to connect to the internet. Please try again later.")
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getUserLoggedInDetails();
                    }
                }).create().show();

    }

    /**
     * Only the first grant result is checked, and any denial shows the same toast. Code 1 opens
     * the gallery for isCameraRoll, and otherwise opens the camera only if write access is also
     * granted. Code 2 requires write access first, then opens the gallery, or the camera only with
     * camera permission. Code 3 opens the gallery for isCameraRoll, and otherwise opens the camera
     * only with camera permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if(isCameraRoll){
                            Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            imagePickerIntent.setType("image/*");
                            startActivityForResult(Intent.createChooser(imagePickerIntent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        } else {
                            PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if(permissionUtil.isPermissionGranted()){
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePictureIntent, ProfileGeneralDetailsSetupActivity.REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        }
                }else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                    if(writePermissionUtil.isPermissionGranted()){
                        if(!isCameraRoll) {
                            if(cameraPermissionUtil.isPermissionGranted()) {
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePictureIntent, ProfileGeneralDetailsSetupActivity.REQUEST_CODE_TAKE_PROFILE_PICTURE);
                                }
                            }
                        } else {
                            Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            imagePickerIntent.setType("image/*");
                            startActivityForResult(Intent.createChooser(imagePickerIntent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        }
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(!isCameraRoll) {
                        PermissionUtil cameraPermissionUtil = new PermissionUtil(mContext, Manifest.permission.CAMERA);
                        if(cameraPermissionUtil.isPermissionGranted()) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, ProfileGeneralDetailsSetupActivity.REQUEST_CODE_TAKE_PROFILE_PICTURE);
                            }
                        }
                    } else {
                        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        imagePickerIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(imagePickerIntent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
        }
    }

}
