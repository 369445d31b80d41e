/*
 * Scans QR codes with the back camera and acts on the first code found, according to the type
 * passed in the launch intent. A login code carries JSON credentials for a Firebase email sign-in,
 * and a networking code carries a user id that is written into the signed-in participant's
 * favorites. onCreate builds the detector and camera source when camera permission is already
 * held, onResume starts the preview, and each detection arrives through onDetectedQrCode. The
 * mIsProcessingQrCode flag lets only one code be handled at a time: failure paths clear it, while
 * success paths leave it set until the countdown dialog reports its end in onCountdownFinish.
 * After a login, the device's push token is stored under the user before that dialog is shown.
 */
package com.dorvanor.conference.pic.qr.barcode;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.qr.camera.CameraSource;
import com.dorvanor.conference.pic.qr.camera.CameraSourcePreview;
import com.dorvanor.conference.pic.views.CountdownDialog;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives detections from the barcode trackers through onDetectedQrCode and the end of the
 * countdown dialog through onCountdownFinish; both callbacks read and write the shared
 * mIsProcessingQrCode flag.
 */
public class ScanQrActivity extends AppCompatActivity implements BarcodeTracker.BarcodeGraphicTrackerCallback,
        CountdownDialog.CountdownDialogCallbacks{

    private static final String TAG = ScanQrActivity.class.getSimpleName();

    /**
     * Source-only marker for int parameters that hold one of the TYPE_QR_ values below; it carries
     * no check at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QrCodeType {}
    /**
     * Values read from EXTRA_QR_CODE_TYPE. Only login and networking have handling in
     * onDetectedQrCode and onCountdownFinish, while the exhibitor value reaches their default
     * branches, which only log.
     */
    public static final int TYPE_QR_LOGIN = 1;
    public static final int TYPE_QR_NETWORKING = 3;
    public static final int TYPE_QR_EXHIBITOR = 4;

    // constants used to pass extra data in the intent
    public static final String EXTRA_QR_CODE_TYPE= "qrCodeType";
    public static final String EXTRA_BARCODE = "Barcode";

    // request codes of the permission results handled by this activity
    private static final int PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * A result with this code whose first entry is granted stores the push token again for the
     * signed-in user, which also shows the countdown dialog again.
     */
    private static final int REQUEST_CHECK_MANIFEST_PERMISSIONS = 4;

    // Creates the intent for starting this activity
    public static Intent newIntent(Context context, @QrCodeType int qrCodeType) {
        Intent scanQrIntent = new Intent(context, ScanQrActivity.class);
        scanQrIntent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);

        return scanQrIntent;
    }

    /**
     * Stays null when camera permission is missing in onCreate or after a failed start, and
     * startCameraSource skips the preview in that case.
     */
    private CameraSource mCameraSource;
    private DatabaseReference userFavoritesDatabaseReference;
    private CameraSourcePreview mPreview;
    private Button mCancelScanButton;

    private PermissionUtil mCameraPermissionUtil;

    /**
     * Chooses the branch in both onDetectedQrCode and onCountdownFinish.
     */
    private int mQrCodeType;

    /**
     * Always this activity, which is why the callbacks can cast it to Activity to reach
     * runOnUiThread.
     */
    private Context mContext;

    /**
     * Set when a detection is accepted, and while it is true later detections are dropped; cleared
     * by each failure path and by onCountdownFinish.
     */
    private boolean mIsProcessingQrCode;

    private ProgressBar progressBar;

    /**
     * Request code given to the Play services error dialog in startCameraSource.
     */
    private static final int REQUEST_CODE_HANDLE_GMS = 2;

    private ProgressDialog mSigningInProgressDialog;

    /**
     * Points at the favorites node for the current event and signed-in user; it is only assigned
     * when a user is already signed in at onCreate.
     */
    private DatabaseReference eventParticipantFavoritesDatabaseReference;

    /**
     * Replaced each time a countdown is shown; the dialog's end is reported back through
     * onCountdownFinish.
     */
    private CountdownDialog mCountdownDialog;



    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scan_qr);

        // Gets the extra data passed to this activity
        Bundle extras = getIntent().getExtras();
        // A missing extra gives -1, which no case in either switch matches, so it reaches the
        // default branches.
        mQrCodeType = extras.getInt(EXTRA_QR_CODE_TYPE, -1);
        if(ConferenceApplication.getInstance().getFirebaseUser() != null){
            eventParticipantFavoritesDatabaseReference =
                    DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid());

        }
        mContext = ScanQrActivity.this;


        mCameraPermissionUtil = new PermissionUtil(mContext, CAMERA);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mSigningInProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.message_signing_in));

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);

        mCancelScanButton = (Button)findViewById(R.id.button_cancel_scan);
        mCancelScanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts with no code in progress, so the first detection is accepted.
        mIsProcessingQrCode = false;

        // Without permission no camera source is built here; onRequestPermissionsResult builds it
        // when a camera grant arrives.
        if (mCameraPermissionUtil.isPermissionGranted()) {
            // We have permission, so create the camerasource
            boolean autoFocus = true;
            boolean useFlash = false;

            createCameraSource(autoFocus, useFlash);
        }
    }

    /**
     * Called when a barcode is 'detected' and then tracked.
     */
    @Override
    public void onDetectedQrCode(Barcode qrCode) {
        // The flag is checked and set before any other work, so the same code seen again in later
        // frames, or a second code, is ignored until the flag is cleared.
        if (!mIsProcessingQrCode) {
            // We only process a single Qr code detection at a time.
            mIsProcessingQrCode = true;

            if (qrCode != null) {
                Log.d(TAG, "Detected QR code");

                switch (mQrCodeType) {
                    case TYPE_QR_LOGIN:
                        if(isOnline()) {
                            try {
                                JSONObject jsonObject = new JSONObject(qrCode.displayValue);
                                String[] credentials = new String[]{jsonObject.optString("e", ""), jsonObject.optString("p", "")};

                                if (credentials != null && credentials.length > 1) {
                                    loginFunction(credentials);
                                } else {
                                    mIsProcessingQrCode = false;
                                    ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
                                }
                            } catch (JSONException e) {
                                // Any text that is not a JSON object, such as a plain URL, lands
                                // here and releases the flag so another code can be tried.
                                e.printStackTrace();
                                String displayvalue = qrCode.displayValue;
                                Log.d("TAG", displayvalue);
                                ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
                                mIsProcessingQrCode = false;
                            }
                        } else {
                            // The network check comes before parsing, so no sign-in is attempted
                            // while offline; clearing the flag lets the user retry by scanning
                            // again.
                            mIsProcessingQrCode = false;
                            ToastUtil.makeToast(mContext, "Sorry! Please check your internet connection and try again");
                        }
                        break;

                    case TYPE_QR_NETWORKING:
                        // add the scanned user to the favorites list
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shown before the write starts and hidden again by each outcome
                                // in writeToFavoritesFunction; view changes here go through
                                // runOnUiThread so they run on the UI thread whatever thread
                                // delivers the detection.
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                        // The raw display value is used directly as the favorite user's key.
                        writeToFavoritesFunction(qrCode.displayValue);
                        // falls through

                    default:
                        Log.w(TAG, "No implementation yet for qr code type: " + mQrCodeType);
                }
            } else {

                mIsProcessingQrCode = false;
            }
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected; it says
     * nothing about whether Firebase itself is reachable.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Creates the barcode detector and the camera source that feeds preview frames to it.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen. The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        // The factory receives this activity, which implements BarcodeTracker's callback
        // interface.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver only returns the current sticky broadcast for
            // the filter, so a non-null result means the low-storage broadcast is active and a
            // toast is shown.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Low storage");
            }
        }


        // The display size in pixels becomes the requested preview size; for example, a 1080 by
        // 1920 screen requests a 1080 by 1920 preview.
        DisplayMetrics displayMetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Creates the camera, requesting a preview size matching the display.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .setRequestedFps(24.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Continuous-picture focus when autoFocus is true, otherwise null is passed as the
            // focus mode.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Torch only when useFlash is true; both callers pass false, so the flash mode is null.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; when no camera source exists yet, it only performs the Play
        // services check.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            // Only the preview is stopped here; the source field is kept for the next onResume.
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Handles the results of the permission requests.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                // Received permission result for camera permission.
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera permission granted - initialize the camera source");
                    // We have permission, so create the camerasource
                    boolean autoFocus = true;
                    boolean useFlash = false;

                    // This only builds the source; the preview starts when startCameraSource next
                    // runs from onResume.
                    createCameraSource(autoFocus, useFlash);
                    return;
                }
                // Camera permission was denied
                Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                };

                // The dialog cannot be dismissed without its button, whose listener finishes the
                // activity, so the screen does not stay open without a camera.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No Camera Permission")
                        .setMessage("Scanning of QR codes is disabled")
                        .setPositiveButton("Ok", listener)
                        .setCancelable(false)
                        .show();
                break;

            case REQUEST_CHECK_MANIFEST_PERMISSIONS:
                // Only the first result is checked; a grant with a signed-in user stores the token
                // again, which also shows the countdown dialog a second time.
                if (grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        if(ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null){
                            writePushNotifTokenToFirebase(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);
                        }
                    }
                }
                break;
            default:
                Log.d(TAG, "Got unexpected permission result: " + requestCode);
                // Results with any other code are handed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // On failure the error dialog is shown, and cancelling it finishes the activity; the
        // method still goes on to try starting the preview below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, REQUEST_CODE_HANDLE_GMS);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dlg.show();
        }

        // Skipped while no source exists, for example before camera permission was granted.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // A source that failed to start is released and dropped, so later resumes do not
                // try it again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onCountdownFinish() {
        Log.d(TAG, "Countdown finished");
        // A second countdown (shown again once the phone-state permission is granted) finds the code handled
        if (!mIsProcessingQrCode) return;

        // Login opens the sign-in screen; networking leaves this screen through onBackPressed, so
        // each networking visit adds one favorite.
        switch(mQrCodeType){
            case TYPE_QR_LOGIN:
                // The sign-in screen checks the user's events and routes, as after an e-mail sign-in
                startActivity(SignInActivity.newIntent(mContext));
                break;
            case TYPE_QR_NETWORKING:
                onBackPressed();
                break;
            default:
                Log.w(TAG, "No implementation yet for QR type: " + mQrCodeType);
        }

        // Clearing the flag lets a later detection be handled if this activity is still showing.
        mIsProcessingQrCode = false;
    }

    /**
     * Signs in with the email and access code from the QR code. On success the flag stays set, and
     * the countdown dialog shown by writePushNotifTokenToFirebase leads on to onCountdownFinish.
     */
    private void loginFunction(String[] credentials){
        try {
            final String email = credentials[0];
            final String accessCode = credentials[1];
            // Any exception thrown while building the credential or starting the sign-in is caught
            // below and reported as an invalid code.
            AuthCredential credential = EmailAuthProvider.getCredential(credentials[0], credentials[1]);
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // Passing the activity scopes the listener to its lifecycle, so the listener is
            // removed when the activity stops.
            firebaseAuth.signInWithCredential(credential).addOnCompleteListener((Activity)mContext, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInWithCredential:success");
                        FirebaseUser user = firebaseAuth.getCurrentUser();

                        // The access code and email are saved to preferences only after a
                        // successful sign-in.
                        ConstantsHelper.setPrefsUserAccessCode(mContext, accessCode);
                        ConstantsHelper.setPrefsUserEmail(mContext, email);

                        // The application-wide user is replaced before the token write below reads
                        // its uid.
                        ConferenceApplication.getInstance().setFirebaseUser(user);

                        if(ConferenceApplication.getInstance().getFirebaseUser() != null){
                            writePushNotifTokenToFirebase(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext );
                        }

                    } else {
                        // If sign in fails, display a message to the user.
                        Log.d(TAG, "signInWithCredential:failure", task.getException());
                        UiUtil.showToastMessage(mContext, "Authentication failed.");
                        // A failed sign-in clears the application-wide user and frees the scanner
                        // for another try.
                        ConferenceApplication.getInstance().setFirebaseUser(null);
                        mIsProcessingQrCode = false;

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mIsProcessingQrCode = false;
            ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
        }
    }

    /**
     * Writes the push token at user-company-registration-tokens, then uid, then a fixed child key,
     * then a device key. The device key is the hardware serial or, when that is null or the text
     * "null", the ANDROID_ID; for example, uid u1 and serial S9 put the token under u1, the fixed
     * key and S9. Every branch ends by showing the success countdown.
     */
    public void writePushNotifTokenToFirebase(@Nullable String token, String uid, Context context) {
        String serialNumber;

        // From API 26 the serial comes from Build.getSerial, which needs READ_PHONE_STATE; without
        // that permission nothing is written and only the dialog is shown.
        if (Build.VERSION.SDK_INT >= 26) {
            PermissionUtil readPhoneStatePermissionUtil = new PermissionUtil(this, READ_PHONE_STATE);
            if (readPhoneStatePermissionUtil.isPermissionGranted()) {
                serialNumber = Build.getSerial();
                if (serialNumber != null && !serialNumber.equals("null")) {
                    // A null token argument makes the write fetch the instance ID token again at
                    // this point, and that token may itself still be null.
                    if (token != null) {
                        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(serialNumber).setValue(token);
                    } else {
                        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(serialNumber).setValue(FirebaseInstanceId.getInstance().getToken());
                    }
                } else {
                    // ANDROID_ID is the fallback device key when no usable serial is available.
                    String android_id = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (token != null) {
                        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(android_id).setValue(token);
                    } else {
                        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(android_id).setValue(FirebaseInstanceId.getInstance().getToken());
                    }
                }
                mCountdownDialog = CountdownDialog.newInstance(
                        "Success!",
                        "You may now use the app");
                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
            } else {
                mCountdownDialog = CountdownDialog.newInstance(
                        "Success!",
                        "You may now use the app");
                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
            }
        } else {
            // Below API 26 the serial is read from the Build.SERIAL field, with no permission
            // check.
            serialNumber = Build.SERIAL;
            if (serialNumber != null && !serialNumber.equals("null")) {
                if (token != null) {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(serialNumber).setValue(token);
                } else {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(serialNumber).setValue(FirebaseInstanceId.getInstance().getToken());
                }
            } else {
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (token != null) {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(android_id).setValue(token);
                } else {
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(uid).child("LLLqj60KfDOEKDj9rrKIuySfmS72").child(android_id).setValue(FirebaseInstanceId.getInstance().getToken());
                }
            }

            mCountdownDialog = CountdownDialog.newInstance(
                    "Success!",
                    "You may now use the app");
            mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
        }
    }

    /**
     * Writes a marker object under the scanned id in the favorites node. The flag stays set on
     * success until onCountdownFinish, and it is cleared on an invalid key or a failed write.
     */
    private void writeToFavoritesFunction(String favorite_user_id){
        DatabaseReference favoriteReference;
        try {
            // child() throws DatabaseException for keys with characters that Firebase paths do not
            // allow, such as '.', '#', '$', '[' or ']'; for example, a QR code reading a.b lands
            // in the catch and shows the invalid-code toast.
            favoriteReference = eventParticipantFavoritesDatabaseReference.child(favorite_user_id);
        } catch (DatabaseException e) {
            Log.e(TAG, "Invalid qr code", e);
            mIsProcessingQrCode = false;
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    ToastUtil.makeToast(mContext, "Sorry! This is an invalid qr code");
                }
            });
            return;
        }
        // The write completes asynchronously, so the listeners below, not this call, decide
        // whether the flag is released.
        favoriteReference.setValue(toWriteFavorites()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCountdownDialog = CountdownDialog.newInstance(
                                "Success!",
                                "You have added this user to your favorites list");
                        // The countdown's end calls onCountdownFinish, which for networking leaves
                        // the screen.
                        mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());

                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Error on Write", e);
                UiUtil.showToastMessage(mContext, "Oops, something went wrong please try again!");

                // A failed write frees the scanner, so the same code can be scanned again.
                mIsProcessingQrCode = false;
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    @Exclude
    public Map<String, Object> toWriteFavorites() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("method", "scanned");
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);

        return result;
    }
}
