/*
 * Checks one runtime permission for a given context and, when it is missing, starts the flow that
 * asks the user for it. The constructor maps the permission string to a fixed request code.
 * isPermissionGranted checks the grant and, if it is denied, calls evaluatePermission. That method
 * either shows an explanatory dialog whose positive button calls askPermission, or calls
 * askPermission at once. askPermission casts the stored context to AppCompatActivity, and the
 * outcome goes to that activity's permission result callback under the code chosen here, not back
 * to this class.
 */
package com.dorvanor.conference.pic.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.StringDef;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PermissionUtil {

    private static final String TAG = PermissionUtil.class.getSimpleName();
    /**
     * Request code sent with requestPermissions. For a permission outside the four constructor
     * cases it stays at the int default 0.
     */
    private int mPermissionRequestCode;
    /**
     * Used for the permission checks, as the dialog's context, and, cast to AppCompatActivity, as
     * the activity that makes the request, so it must be an AppCompatActivity for a request to
     * happen.
     */
    private Context mContext;

    /**
     * The manifest permission string this instance handles. It is set once in the constructor and
     * read by every later call.
     */
    private String mPermission;

    /**
     * One distinct code per supported permission lets the activity's result callback tell which
     * request returned; for example CAMERA maps to 1 and READ_PHONE_STATE to 4.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 1;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    public static final int PERMISSION_REQUEST_READ_PHONE_STATE = 4;


    /**
     * The annotation restricts arguments only at lint time. At run time, switching on a null
     * permission string throws NullPointerException here, before evaluatePermission's null check
     * is ever reached.
     */
    public PermissionUtil(Context context,
                          @AppPermissionsUsed String permission) {
        this.mContext = context;
        this.mPermission = permission;

        switch (mPermission) {
            case Manifest.permission.CAMERA:
                this.mPermissionRequestCode = PERMISSION_REQUEST_CAMERA;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                this.mPermissionRequestCode = PERMISSION_REQUEST_READ_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                this.mPermissionRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                this.mPermissionRequestCode = PERMISSION_REQUEST_READ_PHONE_STATE;
                break;
            // Any other permission leaves mPermissionRequestCode at 0, and both the explanation
            // switch and the request still run with it.
            default:
                break;
            //TODO: Add more
        }
    }

    /**
     * Returns true only when the permission is already granted. On false it has also started the
     * explanation or request flow, so the user's answer is never known within this call, and
     * callers must wait for the activity's result callback.
     */
    public boolean isPermissionGranted() {
        if (ContextCompat.checkSelfPermission(mContext, mPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.d(TAG, "Permission " + mPermission + " isn't granted yet");
            evaluatePermission();
            return false;
        }
    }

    /**
     * Decides between explaining first and requesting directly, based on whether the system says a
     * rationale should be shown (typically after an earlier denial).
     */
    private void evaluatePermission() {
        if (mPermission == null)
            return;

        // Rechecks the grant, so a call on an already granted permission does nothing.
        if (!(ContextCompat.checkSelfPermission(mContext, mPermission) == PackageManager.PERMISSION_GRANTED)) {
            // Failures (e.g. a context that is not an AppCompatActivity) are silently ignored
            try {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) mContext, mPermission)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    Log.i(TAG, mPermission + " has been denied before. Showing explanation to user.");

                    // Built on the same context that askPermission later casts, so the dialog and
                    // the request belong to the same activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    // Each case sets a title and message for its permission. Every dialog is
                    // non-cancelable, so the user must pick a button, and only the positive button
                    // requests again.
                    switch (mPermission) {
                        case Manifest.permission.CAMERA:
                            builder.setTitle("Camera Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission to access your camera is needed to use this")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Requests the permission only after the user has read
                                            // the explanation and agreed.
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        // Empty, so declining just closes the dialog and leaves
                                        // the permission denied, with no request made.
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            builder.setTitle("Read External Storage Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to use this")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            builder.setTitle("Write External Storage Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to use this")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            builder.setTitle("Read Phone State Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to use for app notifications")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            break;
                        default:
                            Log.w(TAG, "There's no implementation yet for permission " + mPermission);
                            break;
                    }

                    // Shown without blocking: evaluatePermission returns right away, and any
                    // request follows the button click later.
                    builder.show();

                } else {

                    Log.d(TAG, "No explanations needed. Asking permission");
                    // Automatically request permission if explanation is not necessary
                    askPermission();

                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests only mPermission, tagged with the constructor's code. The system shows its own
     * prompt and reports the result to the activity, not to this class.
     */
    private void askPermission() {
        ActivityCompat.requestPermissions((AppCompatActivity) mContext,
                new String[]{mPermission},
                mPermissionRequestCode);
    }

    /**
     * Lint-only check that limits constructor arguments to the four permissions the switch
     * statements handle. SOURCE retention leaves nothing of it at run time.
     */
    @StringDef({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppPermissionsUsed {
    }

}
