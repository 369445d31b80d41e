/*
 * Lets the signed-in user write a news feed post for the current event, with an optional photo,
 * and saves it to that event's post list in Firebase. onCreate wires the views and gets the
 * database and storage references from the application singleton, closing the screen if a
 * prerequisite is missing. Photos come in through the static temporaryByte buffer, which the
 * camera and gallery screens fill and onActivityResult reads, setting hasImage. Sending first
 * writes the post under a pushed key. Only on success does it upload the photo view's image under
 * that key's name when hasImage is set, and the screen finishes with RESULT_OK after the last step
 * succeeds.
 */
package com.dorvanor.conference.pic.activities.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.camera.GalleryActivity;
import com.dorvanor.conference.pic.camera.NewCameraActivity;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.views.bottomsheetdialogs.ImageSelectionDialog;

import java.io.ByteArrayOutputStream;

/**
 * Implements the bottom sheet's callbacks so that its take-photo and camera-roll choices come back
 * to this activity.
 */
public class WritePostActivity extends AppCompatActivity implements ImageSelectionDialog.PostDeletionDialogCallbacks {

    private static final String TAG = WritePostActivity.class.getSimpleName();

    private Context mContext;

    /**
     * Shown for the whole send, from sendPost until the write or upload ends. It is dismissed on
     * each success and failure path and in onStop.
     */
    private ProgressDialog mUpdatingProfileProgressDialog;

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
    /**
     * Holds the upload started by the latest uploadPhoto call.
     */
    private UploadTask uploadTask;

    private EditText editTextPost;
    private TextView textViewUsername;
    private ImageView imageViewProfilePhoto, imageViewRemovePhoto,imageViewPostPhoto, imageViewCameraButton;
    private ProgressBar progressBar;

    private DatabaseReference writePostDatabaseReference;
    /**
     * Stays null when there was no Firebase user in onCreate; uploadPhoto checks it before
     * uploading.
     */
    private StorageReference photoStorageReference;

    /**
     * isWritingPost guards against double sends. isCameraRoll remembers which picker was asked
     * for, so a permission result can open the same one. hasImage is set once a picked photo is
     * shown, and sendPost uses it to decide whether to upload.
     */
    private boolean isWritingPost = false, isCameraRoll = false,hasImage = false;

    private ImageSelectionDialog imageSelectionDialog;

    private Bitmap selectedImageBitmap;
    /**
     * Static buffer shared with the camera and gallery screens; they leave image bytes here and
     * onActivityResult decodes them. Being static, it outlives this instance, so it is set to null
     * after decoding and when the photo is removed.
     */
    public static byte[] temporaryByte;

    /**
     * Request codes that onActivityResult compares against to tell a camera result from a gallery
     * result.
     */
    public static int REQUEST_CODE_TAKE_PHOTO = 200;
    public static int REQUEST_CODE_CAMERA_ROLL = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_write_post);

        mContext = WritePostActivity.this;

        // Enables compat loading of vector drawables from resources for views inflated after this
        // point.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Created once here and reused by every send.
        mUpdatingProfileProgressDialog = UiUtil.initializeProgressDialog(mContext, "Posting Post");

        // One dialog instance is reused; its isAdded state is checked before each show and
        // dismiss.
        imageSelectionDialog = new ImageSelectionDialog();

        progressBar = findViewById(R.id.progress_bar);

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        setToolbarTitle("Write a Post", false);

        editTextPost = findViewById(R.id.edit_text_post);
        textViewUsername = findViewById(R.id.textview_post_user_name);
        imageViewProfilePhoto = findViewById(R.id.image_person_profile_photo);
        imageViewCameraButton = findViewById(R.id.image_button_camera);
        imageViewPostPhoto = findViewById(R.id.image_post_photo);
        imageViewRemovePhoto = findViewById(R.id.image_remove_photo);

        imageViewCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips show when the fragment is already added, so quick repeated taps do not add
                // the same fragment twice.
                if (!imageSelectionDialog.isAdded()) {
                    imageSelectionDialog.show(getSupportFragmentManager(), imageSelectionDialog.getTag());
                }
            }
        });

        // The profile photo is loaded only when a user with an image URL exists; otherwise the
        // view keeps its layout default.
        if (ConferenceApplication.getInstance().getCurrentUser() != null &&
                ConferenceApplication.getInstance().getCurrentUser().getImageUrl() != null){
            UiUtil.loadImageCircle(mContext, ConferenceApplication.getInstance().getCurrentUser().getImageUrl(),
                    R.drawable.img_profile_placeholder, imageViewProfilePhoto, ConferenceApplication.getInstance()
                            .getCurrentUser().getImageOrientation());
        }

        // Removing the photo clears hasImage and the buffer, so the next send writes the text
        // only.
        imageViewRemovePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasImage = false;
                temporaryByte = null;
                // Both branches hide the photo and the remove button; the first also frees a
                // drawing cache that is still alive.
                if (imageViewPostPhoto.getDrawingCache() != null && !imageViewPostPhoto.getDrawingCache().isRecycled()){
                    imageViewPostPhoto.destroyDrawingCache();
                    imageViewPostPhoto.setImageDrawable(null);
                    imageViewPostPhoto.setVisibility(View.GONE);
                    imageViewRemovePhoto.setVisibility(View.GONE);
                }else {
                    imageViewPostPhoto.setImageDrawable(null);
                    imageViewPostPhoto.setVisibility(View.GONE);
                    imageViewRemovePhoto.setVisibility(View.GONE);
                }
            }
        });

        String userName = ConferenceApplication.getInstance().getCurrentUser().getFirstName()
                + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();
        // Collapses each run of tabs and line breaks into one space, so "Ann\t\nLee" displays as
        // "Ann Lee" on one line.
        textViewUsername.setText(userName.replaceAll("[\\t\\n\\r]+"," "));

        // Without an event, a storage root or a database root there is no place to write, so the
        // screen closes with a toast.
        if (ConferenceApplication.getInstance() == null || ConferenceApplication.getInstance().getEvent() == null
                || ConferenceApplication.getInstance().getRootFirebaseStorage() == null ||
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() == null){

            ToastUtil.makeToast(mContext, "Sorry! Error Occurred please try again in a bit!");
            finish();

        }else {

            try {

                // Post list for this event's id; each post is written as a child under it.
                writePostDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

                // The photo storage reference is resolved only when a Firebase user exists.
                if (ConferenceApplication.getInstance().getFirebaseUser() != null){

                    photoStorageReference = StorageHelper.getStorageRefWriteForUserPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                            ConferenceApplication.getInstance().getEvent().getEventId());

                }

            }catch (Exception e){

                // Any exception while resolving the references closes the screen the same way as a
                // missing prerequisite.
                e.printStackTrace();

                ToastUtil.makeToast(mContext, "Sorry! Error Occurred please try again in a bit!");
                finish();

            }

        }

    }

    /**
     * Builds the intent a caller uses to open this screen.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, WritePostActivity.class);
    }

    /**
     * Dismisses both dialogs when the activity stops. Callbacks that arrive later and dismiss the
     * progress dialog again wrap that call in try/catch.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()){
            imageSelectionDialog.dismiss();
        }
        if (mUpdatingProfileProgressDialog != null){
            mUpdatingProfileProgressDialog.dismiss();
        }
    }

    /**
     * Exactly one of the two title views holds the text and the other is cleared, so both are
     * never shown at once.
     */
    public void setToolbarTitle(String toolbarTitle, boolean isCenter) {
        if (isCenter) {
            mToolbarCenterTitleTextView.setText(toolbarTitle);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(toolbarTitle);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_write_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Toolbar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.item_write_post:
                // Guards against a second send from repeated taps while a write is in flight. It
                // is reset when validation fails, when sending, the database write or the upload
                // fails, and after finishing.
                if (!isWritingPost){
                    isWritingPost = true;
                    if (validationCheck()){
                        sendPost();
                    }else {
                        isWritingPost = false;
                        ToastUtil.makeToast(mContext, "Please input valid content");
                    }
                }
                return true;
        }
        // Unhandled ids return false so the framework can process them.
        Log.w(TAG, "No implementation yet for menu item: " + id);
        return false;
    }

    private boolean validationCheck(){
        // Text that is only whitespace fails: "  \n " trims to "", whose length is 0, so no post
        // is sent.
        return editTextPost.getText().toString().trim().length() > 0;
    }

    private void sendPost(){

        try {

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUpdatingProfileProgressDialog.show();
                }
            });

            final NewsFeedPosts posts = new NewsFeedPosts();
            posts.setContent(editTextPost.getText().toString().trim());
            // Throws a NullPointerException when there is no Firebase user. The catch at the end
            // of sendPost logs it and lets the user send again.
            posts.setAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            // push() makes a new unique child key on the client. The same key names the post
            // record and the photo file, so the two can be matched.
            final String mGroupId =  writePostDatabaseReference.push().getKey();

            // The post goes in as the map from toMapPost. Its listeners decide whether the send
            // ends here or continues to the upload.
            writePostDatabaseReference.child(mGroupId)
                    .setValue(posts.toMapPost()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    // Text-only posts finish here; posts with a picked photo go on to upload it
                    // under the same key.
                    if (!hasImage){
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mUpdatingProfileProgressDialog.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        ToastUtil.makeToast(mContext, "Successfully written a post!");
                        // RESULT_OK tells the opening screen that a post was written.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        isWritingPost = false;
                    }else {
                        uploadPhoto(mGroupId);
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    // Clearing the guard lets the user tap send again after a failed database
                    // write.
                    isWritingPost = false;
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a post again");
                }
            });

        }catch (NullPointerException e){
            // Only NullPointerException is caught here, and it gets the same reset and toast as a
            // failed write.
            e.printStackTrace();
            isWritingPost = false;
            mUpdatingProfileProgressDialog.dismiss();
            ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a post again");
        }
    }

    /**
     * Uploads the image the photo view renders, read through its drawing cache, not the original
     * bytes. So the stored width and height are the view's rendered size, for example "720" and
     * "540" for a 720×540 rendering.
     */
    private void uploadPhoto(final String groupId){

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        imageViewPostPhoto.buildDrawingCache();

        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .setCustomMetadata("height", Integer.toString(imageViewPostPhoto.getDrawingCache().getHeight()))
                .setCustomMetadata("width", Integer.toString(imageViewPostPhoto.getDrawingCache().getWidth()))
                .build();

        // JPEG at quality 100 keeps the least lossy output; the bytes are then copied out of the
        // stream.
        imageViewPostPhoto.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] photoBytes = stream.toByteArray();

        // The cached bitmap is freed once its bytes have been copied.
        imageViewPostPhoto.destroyDrawingCache();

        if (photoStorageReference != null){

            // The file is named after the post's key plus ".jpg", inside the event's post photo
            // folder.
            uploadTask = photoStorageReference.child(groupId + ".jpg").putBytes(photoBytes, metadata);

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e("Upload","Upload Failure");
                    exception.printStackTrace();
                    // Clears the guard so the user can send again after a failed upload.
                    isWritingPost = false;

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UiUtil.showToastMessage(mContext, "Sorry, your profile photo failed to upload, please try again");
                                mUpdatingProfileProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Success ends the same way as a text-only post: dismiss, toast, RESULT_OK,
                    // finish.
                    Log.e("Upload","Upload Success");
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mUpdatingProfileProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ToastUtil.makeToast(mContext, "Successfully written a post!");
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    isWritingPost = false;
                }
            });

        }
    }

    @Override
    public void onTakePhotoPressed() {

        // Closes the sheet before opening the next screen.
        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()){
            imageSelectionDialog.dismiss();
        }

        // Recorded so onRequestPermissionsResult reopens the camera rather than the gallery.
        isCameraRoll = false;

        PermissionUtil readPermission = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermission = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionUtil cameraPermission = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        // The camera opens only when read, write and camera permissions are all granted; otherwise
        // this call does nothing more.
        if (readPermission.isPermissionGranted() && writePermission.isPermissionGranted()
                && cameraPermission.isPermissionGranted()) {
                startActivityForResult(new Intent(mContext, NewCameraActivity.class),
                        REQUEST_CODE_TAKE_PHOTO);
        }
    }

    @Override
    public void onCameraRollPressed() {

        if (imageSelectionDialog != null && imageSelectionDialog.isAdded()){
            imageSelectionDialog.dismiss();
        }

        // Recorded so onRequestPermissionsResult reopens the gallery.
        isCameraRoll = true;

        PermissionUtil readPermission = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermission = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionUtil cameraPermission = new PermissionUtil(mContext, Manifest.permission.CAMERA);

        if (readPermission.isPermissionGranted() && writePermission.isPermissionGranted()
                && cameraPermission.isPermissionGranted()) {
                startActivityForResult(new Intent(mContext, GalleryActivity.class),
                        REQUEST_CODE_CAMERA_ROLL);
        }

    }

    /**
     * Camera results with bytes are passed on to the gallery with "camera_bytes" set, and that
     * screen answers under the camera-roll code. A successful camera-roll result decodes the
     * buffer into the photo view. A cancelled one (resultCode 0) may ask to go to the camera
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {

            if (resultCode == RESULT_OK) {

                // The camera screen reports through the static buffer, not the data intent, so a
                // null buffer means no photo was taken.
                if (temporaryByte != null) {

                    Log.e(TAG, "Data is not null");

                    Intent intent = new Intent(mContext, GalleryActivity.class);
                    intent.putExtra("camera_bytes", true);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA_ROLL);
                }

            } else {
                Log.i(TAG, "Something went wrong in post result");
            }

        }else if (requestCode == REQUEST_CODE_CAMERA_ROLL) {

            if (resultCode == RESULT_OK) {

                if (temporaryByte != null) {

                    imageViewPostPhoto.setVisibility(View.VISIBLE);
                    imageViewRemovePhoto.setVisibility(View.VISIBLE);

                    hasImage = true;
                    // Decodes the whole buffer, from offset 0 to its length, into a bitmap for
                    // display.
                    UiUtil.loadImageNewsFeedPost(mContext, BitmapFactory.decodeByteArray(temporaryByte,0,temporaryByte.length),
                            R.drawable.img_transparent_placeholder, imageViewPostPhoto);
                    // Cleared so a later result without new bytes cannot show this image again.
                    temporaryByte = null;
                }

            } else if (resultCode == 0) {

                if (data != null){

                    if (data.getBooleanExtra("go_to_camera", false)) {
                        // The returned intent is started as it is, so it must name the activity to
                        // open.
                        Intent intent = data;
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                    }
                }
            }
        }else {
            // Other request codes are passed to super a second time.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!isCameraRoll){
                        startActivityForResult(new Intent(mContext, NewCameraActivity.class),
                                REQUEST_CODE_TAKE_PHOTO);
                    }else {
                        startActivityForResult(new Intent(mContext, GalleryActivity.class),
                                REQUEST_CODE_CAMERA_ROLL);
                    }

                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    PermissionUtil writePermission = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionUtil cameraPermission = new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (writePermission.isPermissionGranted() && cameraPermission.isPermissionGranted()) {

                        if (!isCameraRoll){
                            startActivityForResult(new Intent(mContext, NewCameraActivity.class),
                                    REQUEST_CODE_TAKE_PHOTO);
                        }else {
                            startActivityForResult(new Intent(mContext, GalleryActivity.class),
                                    REQUEST_CODE_CAMERA_ROLL);
                        }

                    }

                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    PermissionUtil cameraPermission = new PermissionUtil(mContext, Manifest.permission.CAMERA);

                    if (cameraPermission.isPermissionGranted()) {

                        if (!isCameraRoll){
                            startActivityForResult(new Intent(mContext, NewCameraActivity.class),
                                    REQUEST_CODE_TAKE_PHOTO);
                        }else {
                            startActivityForResult(new Intent(mContext, GalleryActivity.class),
                                    REQUEST_CODE_CAMERA_ROLL);
                        }

                    }

                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
        }
    }

}
