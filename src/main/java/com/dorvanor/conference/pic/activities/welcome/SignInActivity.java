/*
 * Signs a user in with an email and access code through Firebase Authentication, then sends them
 * on to the right screen once their event membership is known. On creation it registers an
 * auth-state listener. If a user is already signed in, the listener refreshes that user's ID token
 * and runs checkUser. The sign-in button runs Play services, field and network checks and then
 * loginFunction, which reaches the same token-writing step. writePushNotifTokenToFirebaseNew
 * stores the messaging token under the user's uid and a device identifier, then calls
 * checkUserEvents. That method observes the user's event ids and picks the dashboard, the events
 * list or profile setup from saved preferences. The application instance holds the current
 * FirebaseUser, and checkUserEvents reads its uid, so a user must be stored there before it runs.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.ErrorHandlerUtil;
import com.dorvanor.conference.pic.helpers.NetworkUtil;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.qr.barcode.ScanQrActivity;
import com.dorvanor.conference.pic.repositories.UserRepository;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

import java.util.List;

public class SignInActivity extends AppCompatActivity {

    /**
     * Request code given both to ScanQrActivity.newIntent and to startActivityForResult;
     * onActivityResult handles a result only when its request code matches this value.
     */
    private static final int REQUEST_CODE_SCAN_QR = 1;
    private static final String TAG = "SignInActivity";
    /**
     * Kept in a field so the listener can unregister itself after its first decisive callback, and
     * so onDestroy can unregister it.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    private Button mSignInButton;
    private EditText mEmailEditText, mAccessCodeEditText;
    private TextView mForgotAccessCodeText;
    private FirebaseAuth mFirebaseAuth;
    private ImageButton mScanQrCodeImageButton;

    /**
     * Always this activity; the later casts of mContext to Activity depend on that.
     */
    private Context mContext;
    /**
     * alertDialog is kept so onStop can dismiss it; alertDialogForgotPassword is kept so the
     * dialog's own cancel and continue handlers can close it.
     */
    private AlertDialog alertDialog, alertDialogForgotPassword;
    /**
     * All three are built once in onCreate, before the auth listener is registered, because that
     * listener's first callback dismisses mCheckingCredentialsProgressDialog.
     */
    private ProgressDialog mSigningInProgressDialog, mForgotPasswordDialog, mCheckingCredentialsProgressDialog;
    private LifecycleOwner lifecycleOwner;
    private UserViewmodel userViewmodel;

    /**
     * Request code for the Play services resolution dialog; onActivityResult has no branch for it,
     * so such results pass to super.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * NEW_TASK together with CLEAR_TASK clears any existing task, so sign-in starts as the only
     * activity and Back cannot return to earlier screens.
     */
    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mContext = this;
        mSigningInProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.message_signing_in));
        mForgotPasswordDialog = UiUtil.initializeProgressDialog(mContext, "Sending reset link to email...");
        mCheckingCredentialsProgressDialog = UiUtil.initializeProgressDialog(mContext, "Checking credentials");
        // Shown at once and dismissed by the first onAuthStateChanged call, which Firebase
        // delivers on registration with the current sign-in state.
        mCheckingCredentialsProgressDialog.show();

        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                mCheckingCredentialsProgressDialog.dismiss();
                Log.i(TAG, "Authorization state changed");
                final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    // Passing true forces a token refresh from the server, so a disabled or
                    // deleted account shows up as a failed task here instead of passing on a
                    // cached token.
                    firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                // checkUser runs before setFirebaseUser, so it sees whatever user
                                // the application already held; with none stored it routes from
                                // saved preferences rather than writing the token. Unregistering
                                // afterwards keeps later auth changes from rerunning this path.
                                checkUser();
                                ConferenceApplication.getInstance().setFirebaseUser(firebaseUser);
                                FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                            } else {
                                // Failures whose message contains "Network Error" or has no
                                // message are treated like success, so a saved session still
                                // continues offline. Exceptions that are not FirebaseException
                                // reach the ClassCastException branch and are treated the same
                                // way. Only other Firebase errors show the dialog.
                                try {
                                    FirebaseException e = (FirebaseException) task.getException();
                                    if (e.getMessage() != null) {
                                        if (e.getMessage().contains("Network Error")) {
                                            checkUser();
                                            ConferenceApplication.getInstance().setFirebaseUser(firebaseUser);
                                            FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                        } else {
                                            // The listener stays registered here. When the user
                                            // picks "Log-in Again", signOut produces a null-user
                                            // callback, and that callback's branch unregisters it.
                                            showAlertDialog(e);
                                        }
                                    } else {
                                        checkUser();
                                        ConferenceApplication.getInstance().setFirebaseUser(firebaseUser);
                                        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                    }
                                } catch (ClassCastException e) {
                                    checkUser();
                                    ConferenceApplication.getInstance().setFirebaseUser(firebaseUser);
                                    FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                }

                            }
                        }
                    });
                } else {
                    // With nobody signed in the listener unregisters at once, so a later sign-in
                    // through loginFunction is handled only by loginFunction's own completion
                    // callback.
                    FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                }
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);

        mEmailEditText = (EditText) findViewById(R.id.edit_text_email);
        mAccessCodeEditText = (EditText) findViewById(R.id.edit_text_access_code);
        mForgotAccessCodeText = (TextView) findViewById(R.id.text_view_forgot_access_code);
        mSignInButton = (Button) findViewById(R.id.button_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order: Play services, then field validation, then
                // connectivity. The first failure stops the chain with its own message;
                // checkPlayServices shows its own dialog or toast.
                if (checkPlayServices()) {
                    if (validationCheck()) {
                        if (isOnline()) {
                            loginFunction();
                        } else
                            ToastUtil.makeToast(mContext, "Sorry! Please check your internet connection and try again");
                    } else {
                        try {
                            UiUtil.showToastMessage(mContext, "Please answer all the necessary fields");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        mForgotAccessCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        mScanQrCodeImageButton = (ImageButton) findViewById(R.id.image_button_scan_qr_code);
        mScanQrCodeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning also needs Play services, so a failed check blocks the scanner the same
                // way it blocks sign-in.
                if (checkPlayServices()) {
                    Intent intent = ScanQrActivity.newIntent(mContext, REQUEST_CODE_SCAN_QR);
                    startActivityForResult(intent, REQUEST_CODE_SCAN_QR);
                }

            }
        });

        lifecycleOwner = this;

        // The view model outlives configuration changes; init hands it a repository before
        // checkUserEvents asks it for event ids.
        userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(null));
    }

    /**
     * Removing earlier observers first means repeated calls, such as from loginFunction and
     * onRequestPermissionsResult, leave only one observer, so navigation does not fire more than
     * once per update. It dereferences the stored FirebaseUser, so one must be set.
     */
    private void checkUserEvents() {

        userViewmodel.removeObservers(lifecycleOwner);
        userViewmodel.getUserEventsId(ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> userEvents) {
                // With no events the user stays on this screen and remains signed in with
                // Firebase; only the progress dialog is closed.
                if (userEvents == null || userEvents.isEmpty()) {
                    mSigningInProgressDialog.dismiss();
                    UiUtil.showToastMessage(mContext, "Sorry, user is not a participant of the event");
                } else {
                    // For more than one event the user is marked as not single-event. Example:
                    // three events, skip-welcome set and an empty saved event id go to
                    // EventsListActivity; a non-empty saved id goes to the dashboard; with
                    // skip-welcome unset they go to profile setup.
                    if (userEvents.size() > 1) {
                        ConstantsHelper.setPrefsSingleEventOnly(mContext, false);
                        if (ConstantsHelper.getSkipWelcomePage(mContext)) {
                            if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
                                Intent intent = DashboardActivity.newIntent(mContext);
                                startActivity(intent);
                            } else {
                                Intent intent = EventsListActivity.newIntent(mContext);
                                startActivity(intent);
                            }
                        } else {
                            goToProfileSetup();
                        }
                    } else {
                        // For exactly one event that id becomes the saved event id. Unlike
                        // goToProfileSetup, the dashboard start here does not finish this
                        // activity.
                        ConstantsHelper.setPrefsSingleEventOnly(mContext, true);
                        ConstantsHelper.setPrefsEventId(mContext, userEvents.get(0));
                        if (ConstantsHelper.getSkipWelcomePage(mContext)) {
                            Intent intent = DashboardActivity.newIntent(mContext);
                            startActivity(intent);
                        } else {
                            goToProfileSetup();
                        }
                    }

                }
            }
        });
    }

    /**
     * Cannot be cancelled, so its only exit is the button, which signs out. Any exception while
     * building or showing it, for example after the activity has gone, is logged instead of
     * thrown.
     */
    private void showAlertDialog(FirebaseException e) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error Occurred")
                    .setMessage(e.getMessage())
                    .setPositiveButton("Log-in Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FirebaseAuth.getInstance().signOut();
                        }
                    }).setCancelable(false);

            alertDialog = builder.show();

        } catch (Exception e1) {
            Log.e(TAG, "Exception", e1);
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A resolvable problem shows Google's
     * resolution dialog; an unresolvable one shows a toast and finishes the activity. Both cases
     * return false, and callers then do nothing more.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                ToastUtil.makeToast(mContext, "Sorry! This device is not supported by Google Services");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled, so only the cancel and continue views close it. Their
     * handlers read alertDialogForgotPassword when clicked, after builder.show() at the end has
     * assigned it.
     */
    private void showForgotPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_session_forgot_password, null);
        builder.setView(view);
        builder.setCancelable(false);

        final EditText editTextEmail = (EditText) view.findViewById(R.id.edittext_email_dialog);
        TextView cancelTextView = (TextView) view.findViewById(R.id.textview_cancel);
        TextView continueTextView = (TextView) view.findViewById(R.id.textview_continue_dialog);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialogForgotPassword != null)
                    alertDialogForgotPassword.dismiss();
            }
        });

        continueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editTextEmail.getText().toString().trim().length() > 0 &&
                        editTextEmail.getText().toString().trim().matches(Patterns.EMAIL_ADDRESS.pattern())) {

                    // The dialog closes as soon as the request starts; mForgotPasswordDialog then
                    // shows progress until the reset call completes.
                    sendPasswordReset(editTextEmail.getText().toString().trim());
                    if (alertDialogForgotPassword != null) {
                        alertDialogForgotPassword.dismiss();
                    }

                } else {
                    editTextEmail.setError("Insert valid email address");
                }
            }
        });

        alertDialogForgotPassword = builder.show();
    }

    /**
     * Connectivity is checked with NetworkUtil here rather than isOnline. The progress dialog is
     * shown before the request and dismissed on completion whatever the outcome.
     */
    private void sendPasswordReset(String email) {
        if (NetworkUtil.isNetworkConnected(mContext)) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mForgotPasswordDialog.show();
                }
            });
            FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mForgotPasswordDialog.dismiss();
                        }
                    });
                    if (task.isSuccessful()) {
                        ToastUtil.makeToast(mContext, "Password reset link has been sent");
                    } else {
                        // If reading the error message throws, for example because the task has no
                        // exception, the fallback toast is shown instead of the error dialog.
                        try {
                            ErrorHandlerUtil.showMessageDialogError(task.getException().getMessage(), SignInActivity.this);
                        } catch (Exception e) {
                            ToastUtil.makeToast(mContext, "Sorry, that account does not seem to exist");
                        }
                    }
                }
            });
        } else
            UiUtil.showToastMessage(mContext, "No Network Connection: Please try again");
    }

    /**
     * Dismissing these dialogs when the activity stops keeps them from staying attached to a
     * window that is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mSigningInProgressDialog != null)
            mSigningInProgressDialog.dismiss();

        if (mForgotPasswordDialog != null)
            mForgotPasswordDialog.dismiss();

        if (alertDialog != null)
            alertDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Covers cases where the listener never unregistered itself, such as a token failure that
        // showed the error dialog.
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
        super.onDestroy();
    }

    /**
     * With a stored user it writes the push token, which then runs checkUserEvents. Otherwise it
     * routes from preferences only. With skip-welcome set, a single-event flag or a non-empty
     * saved event id opens the dashboard and an empty id opens the events list; with skip-welcome
     * unset, profile setup opens.
     */
    private void checkUser() {
        if (!SignInActivity.this.isFinishing())
            mSigningInProgressDialog.show();
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            Log.d(TAG, "Token received");
            writePushNotifTokenToFirebaseNew(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);

        } else {
            if (ConstantsHelper.getSkipWelcomePage(mContext)) {
                if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                    startActivity(DashboardActivity.newIntent(mContext));
                } else {
                    if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
                        startActivity(DashboardActivity.newIntent(mContext));
                    } else {
                        if (ConstantsHelper.getPrefsEventId(mContext).length() > 0) {
                            startActivity(DashboardActivity.newIntent(mContext));
                        } else {
                            startActivity(EventsListActivity.newIntent(mContext));
                        }
                    }
                }
            } else {
                goToProfileSetup();
            }

        }
    }

    /**
     * Stores the messaging token at user-registration-tokens/<uid>/<device id>. A null token is
     * replaced by the current instance-id token at write time. Every branch ends in
     * checkUserEvents, so navigation goes on whether or not anything was written.
     */
    public void writePushNotifTokenToFirebase(@Nullable String token, String userKey, Context context) {
        String serialNumber;

        // On Android O and later, Build.getSerial throws SecurityException without
        // READ_PHONE_STATE, so the permission is checked first; older versions read the
        // Build.SERIAL field directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            boolean isFound = new PermissionUtil(this,
                    Manifest.permission.READ_PHONE_STATE).isPermissionGranted();
            if (isFound) {
                // A serial that is null or the literal text "null" is treated as unavailable, and
                // ANDROID_ID is used as the device key instead.
                if (Build.getSerial() != null && !Build.getSerial().equals("null")) {
                    serialNumber = Build.getSerial();

                    if (token != null) {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userKey)
                                .child(serialNumber)
                                .setValue(token);
                    } else {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userKey)
                                .child(serialNumber)
                                .setValue(FirebaseInstanceId.getInstance().getToken());

                    }
                } else {
                    // We'll use secure ANDROID ID instead
                    serialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (token != null) {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userKey)
                                .child(serialNumber)
                                .setValue(token);
                    } else {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userKey)
                                .child(serialNumber)
                                .setValue(FirebaseInstanceId.getInstance().getToken());
                    }
                }

                checkUserEvents();
            } else {
                // Without the permission no token is written, but the user still proceeds to event
                // checking.
                checkUserEvents();
            }

        } else {
            if (Build.SERIAL != null && !Build.SERIAL.equals("null")) {
                serialNumber = Build.SERIAL;

                if (token != null) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userKey)
                            .child(serialNumber)
                            .setValue(token);
                } else {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userKey)
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }
            } else {
                // We'll use secure ANDROID ID instead
                serialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (token != null) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userKey)
                            .child(serialNumber)
                            .setValue(token);

                } else {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userKey)
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }
            }

            checkUserEvents();
        }
    }

    /**
     * Same device-id and token selection as writePushNotifTokenToFirebase, but the token goes to
     * user-company-registration-tokens/<uid>/<fixed key>/<device id>. This is the variant that
     * checkUser, loginFunction and onRequestPermissionsResult call.
     */
    public void writePushNotifTokenToFirebaseNew(@Nullable String token, String userKey, Context context) {
        String serialNumber;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            boolean isFound = new PermissionUtil(this,
                    Manifest.permission.READ_PHONE_STATE).isPermissionGranted();
            if (isFound) {
                // Build.getSerial is called only once READ_PHONE_STATE is granted; the null and
                // "null" checks pick ANDROID_ID instead when no usable serial comes back.
                if (Build.getSerial() != null && !Build.getSerial().equals("null")) {
                    serialNumber = Build.getSerial();

                    if (token != null) {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-company-registration-tokens")
                                .child(userKey)
                                .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                                .child(serialNumber)
                                .setValue(token);
                    } else {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-company-registration-tokens")
                                .child(userKey)
                                .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                                .child(serialNumber)
                                .setValue(FirebaseInstanceId.getInstance().getToken());
                    }
                } else {
                    // We'll use secure ANDROID ID instead
                    serialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (token != null) {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-company-registration-tokens")
                                .child(userKey)
                                .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                                .child(serialNumber)
                                .setValue(token);
                    } else {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-company-registration-tokens")
                                .child(userKey)
                                .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                                .child(serialNumber)
                                .setValue(FirebaseInstanceId.getInstance().getToken());
                    }
                }

                checkUserEvents();
            } else {
                // Skipping the write still continues to checkUserEvents; a later grant reported to
                // onRequestPermissionsResult with code 4 performs the write.
                checkUserEvents();
            }

        } else {
            // Before Android O the serial is read from the Build.SERIAL field with no permission
            // check, using the same null and "null" fallback to ANDROID_ID.
            if (Build.SERIAL != null && !Build.SERIAL.equals("null")) {
                serialNumber = Build.SERIAL;

                if (token != null) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userKey)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(serialNumber)
                            .setValue(token);
                } else {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userKey)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }
            } else {
                // We'll use secure ANDROID ID instead
                serialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (token != null) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userKey)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(serialNumber)
                            .setValue(token);
                } else {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userKey)
                            .child("LLLqj60KfDOEKDj9rrKIuySfmS72")
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }
            }

            checkUserEvents();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 4 is handled. When its first permission is granted and a user is
        // stored, the token write runs again, and so does checkUserEvents with it.
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ConferenceApplication.getInstance() != null) {
                        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                            writePushNotifTokenToFirebaseNew(FirebaseInstanceId.getInstance().getToken(), ConferenceApplication.getInstance().getFirebaseUser().getUid(), mContext);
                        }
                    }
                }
        }
    }

    /**
     * Finishing right after the start removes sign-in from the back stack, so Back from profile
     * setup does not return here.
     */
    private void goToProfileSetup() {
        startActivity(ProfileGeneralDetailsSetupActivity.newIntent(mContext));
        finish();
    }

    /**
     * The button is disabled until the sign-in task completes so that repeated taps cannot start
     * overlapping sign-ins. The listener is registered with the activity, so Firebase drops it
     * when the activity stops.
     */
    private void loginFunction() {
        mSignInButton.setEnabled(false);
        final String email = mEmailEditText.getText().toString().trim();
        final String accessCode = mAccessCodeEditText.getText().toString().trim();
        AuthCredential credential = EmailAuthProvider.getCredential(email, accessCode);

        if (!SignInActivity.this.isFinishing())
            mSigningInProgressDialog.show();

        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener((Activity) mContext,
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-enabled on both success and failure so the user can
                                        // try again.
                                        mSignInButton.setEnabled(true);
                                    }
                                });
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "signInWithCredential:success");
                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    // The entered email and access code are saved to preferences
                                    // before the token write. The progress dialog stays up until
                                    // checkUserEvents dismisses it or navigation leaves this
                                    // screen.
                                    ConstantsHelper.setPrefsUserAccessCode(mContext, accessCode);
                                    ConstantsHelper.setPrefsUserEmail(mContext, email);
                                    ConferenceApplication.getInstance().setFirebaseUser(user);
                                    if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                                        writePushNotifTokenToFirebaseNew(
                                                FirebaseInstanceId.getInstance().getToken(),
                                                ConferenceApplication.getInstance().getFirebaseUser().getUid(),
                                                mContext);
                                    }
                                } else {
                                    try {
                                        // On failure the dialog is closed, the error is shown and
                                        // the stored user is cleared. The try block also absorbs a
                                        // task that has no exception.
                                        mSigningInProgressDialog.dismiss();
                                        ErrorHandlerUtil.showMessageDialogError(task.getException().getMessage(), SignInActivity.this);
                                        ConferenceApplication.getInstance().setFirebaseUser(null);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
    }

    /**
     * The email is checked first, and the access code only once the email matches
     * Patterns.EMAIL_ADDRESS. Example: an empty email sets only the email error and returns false;
     * a valid email with a blank code clears the email error and flags the code.
     */
    private boolean validationCheck() {
        final String email = mEmailEditText.getText().toString().trim();
        final String accessCode = mAccessCodeEditText.getText().toString().trim();

        if (!email.matches(Patterns.EMAIL_ADDRESS.pattern())) {
            mEmailEditText.setError("Please input a valid e-mail");
            return false;
        } else {
            mEmailEditText.setError(null);
            if (accessCode.length() <= 0) {
                mAccessCodeEditText.setError("Please input a valid access code");
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result counts as a scan only when its code equals CommonStatusCodes.SUCCESS and data
        // is present. The barcode is taken from the "Barcode" extra and its display value is
        // logged, then the user goes to profile setup without signing in.
        if (requestCode == REQUEST_CODE_SCAN_QR) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Point[] p = barcode.cornerPoints;
                    Log.i(TAG, "Scanned QR code: " + barcode.displayValue);
                    goToProfileSetup();
                } else {
                    Log.i(TAG, "No QR code scanned");
                }
            } else {
                // Other result codes are logged using the barcode_error_format string and the
                // status code's name.
                Log.e(TAG, String.format(getString(R.string.barcode_error_format),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
