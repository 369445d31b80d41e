/*
 * Extends the QR scanner with a toolbar and a booth-visit mode. For the exhibitor type, each
 * detected code is compared with the booth key from the intent. A match writes the visit under the
 * participant's exhibitors in Firebase, sets RESULT_OK and shows a countdown dialog, and
 * onCountdownFinish then closes the screen. Every other type is handed to ScanQrActivity
 * unchanged. The flag mIsRecordingBooth keeps later detections from starting a second check or
 * write while one is in progress or after a success.
 */
package com.dorvanor.conference.pic.qr.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.vision.barcode.Barcode;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.views.CountdownDialog;

/**
 * The QR scanner with a toolbar, used from the dashboard's screens: type 3 adds the scanned
 * participant to the favorites (ScanQrActivity's own branch), type 4 records a visit to an
 * exhibitor's booth and returns RESULT_OK.
 */
public class ScanQrWithToolbarActivity extends ScanQrActivity {

    private static final String TAG = ScanQrWithToolbarActivity.class.getSimpleName();

    public static final String EXTRA_BOOTH_KEY = "boothKey";

    private int mQrCodeType;
    private String mBoothKey;
    /**
     * True from an accepted detection until a mismatch or a failed write resets it. After a
     * successful write it stays true, so the screen ignores further scans until it finishes.
     */
    private boolean mIsRecordingBooth;

    public static Intent newIntent(Context context, @QrCodeType int qrCodeType) {
        Intent intent = new Intent(context, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        return intent;
    }

    /**
     * The booth key is the event partner's key; a scan of the booth's code records it.
     */
    public static Intent newIntentBooth(Context context, @QrCodeType int qrCodeType, String boothKey) {
        Intent intent = newIntent(context, qrCodeType);
        intent.putExtra(EXTRA_BOOTH_KEY, boothKey);
        return intent;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing type gives -1, which is not the exhibitor type, so detection falls through to
        // ScanQrActivity.
        mQrCodeType = getIntent().getIntExtra(EXTRA_QR_CODE_TYPE, -1);
        mBoothKey = getIntent().getStringExtra(EXTRA_BOOTH_KEY);
        SystemUtils.setupToolbar(this, true);
    }

    /**
     * ScanQrActivity sets its own layout; this screen uses the same views plus a toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The passed layout id is ignored and every call inflates the toolbar layout, so that
        // layout needs every view ScanQrActivity uses.
        super.setContentView(R.layout.activity_scan_qr_with_toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetectedQrCode(Barcode qrCode) {
        if (mQrCodeType != TYPE_QR_EXHIBITOR) {
            super.onDetectedQrCode(qrCode);
            return;
        }
        // One booth code is processed at a time.
        if (mIsRecordingBooth || qrCode == null) {
            return;
        }
        mIsRecordingBooth = true;

        // Without a booth key, for example when the screen is started through newIntent, every
        // code is rejected. The flag is cleared so the next detection is checked again.
        if (mBoothKey == null || !mBoothKey.equals(qrCode.displayValue)) {
            ToastUtil.makeToast(this, "Sorry! This is an invalid qr code");
            mIsRecordingBooth = false;
            return;
        }
        writeToBoothsFunction();
    }

    /**
     * Records the booth under the participant's exhibitors, keyed by the booth (partner) key.
     */
    private void writeToBoothsFunction() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // runOnUiThread runs at once on the main thread and posts from any other, so the spinner
        // shows whichever thread delivered the detection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // The path is keyed by event, signed-in user id and booth key, so scanning the same booth
        // again overwrites one child rather than adding another.
        DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseRefernece(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid())
                .child(mBoothKey)
                .setValue(toWriteFavorites())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // RESULT_OK is set before the dialog, so it is already in place when the
                        // countdown finishes the activity.
                        setResult(Activity.RESULT_OK);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                CountdownDialog countdownDialog = CountdownDialog.newInstance(
                                        "Success!",
                                        "You have scanned this booth");
                                countdownDialog.show(getSupportFragmentManager(), countdownDialog.getTag());
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Error on Write", e);
                        ToastUtil.makeToast(ScanQrWithToolbarActivity.this, "Oops, something went wrong please try again!");
                        // Cleared on failure so the next detection of the booth code retries the
                        // write.
                        mIsRecordingBooth = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    @Override
    public void onCountdownFinish() {
        // Exhibitor mode ends the screen here and returns the result that was set after a
        // successful write.
        if (mQrCodeType == TYPE_QR_EXHIBITOR) {
            finish();
        } else {
            super.onCountdownFinish();
        }
    }
}
