/*
 * Draws a user's key as a QR code tinted with the event's primary colour. onCreate reads a
 * parcelable User from the USER_OBJECT extra and picks the hint text from the networking
 * preference. Generation starts in onStart only when read and write external storage are both
 * granted. Otherwise it starts from onRequestPermissionsResult after a grant. The work runs in an
 * AsyncTask: the background step turns the key into a Bitmap, and the UI step hands it to UiUtil
 * for a Uri and loads that into the ImageView.
 */
package com.dorvanor.conference.pic.activities.profile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.themed.ThemedActivity;

import java.util.HashMap;
import java.util.Map;

public class ViewProfileQrCodeActivity extends ThemedActivity {
    /**
     * Extras key under which the caller must put the User; without it user stays null and
     * generation fails when getUserKey is called.
     */
    public static final String USER_OBJECT = "user_object";
    private User user;
    private ImageView mUserQrCodeImage;
    private GenerateQrCodeAsyncTask asyncTask;
    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView textViewQRHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_view_profile_qr_code);
        if (getIntent().getExtras() != null) {
            user = getIntent().getExtras().getParcelable(USER_OBJECT);
        }
        mUserQrCodeImage = (ImageView) findViewById(R.id.image_user_qr_code);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        textViewQRHint = (TextView) findViewById(R.id.textview_qr_hint);
        if (ConstantsHelper.getPrefsNetworkingEnabled(mContext)) {
            textViewQRHint.setText(getString(R.string.message_view_my_qr_code_networking));
        } else {
            textViewQRHint.setText(getString(R.string.message_view_my_qr_code));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request codes 2 and 3 are handled; any other code is ignored.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // For code 2 a grant alone is not enough: write access to external storage is
                    // checked again, and the code is generated only if it is held.
                    PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionUtil.isPermissionGranted()) {
                        generateQrCode();
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // For code 3 the first grant is enough, with no further check.
                    generateQrCode();
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionUtil permissionUtilRead = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionUtilWrite = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are required; if either is missing, nothing happens here and the
        // progress bar keeps its layout state.
        if (permissionUtilRead.isPermissionGranted() && permissionUtilWrite.isPermissionGranted()) {
            generateQrCode();
        }
    }

    /**
     * Each call shows the progress bar and starts a new task, so overlapping calls (say from
     * onStart and a permission result) each run and deliver their own result.
     */
    private void generateQrCode() {
        if (asyncTask != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            // An AsyncTask can only be executed once
            asyncTask = new GenerateQrCodeAsyncTask();
            asyncTask.execute(new String[]{user.getUserKey()});
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            asyncTask = new GenerateQrCodeAsyncTask();
            asyncTask.execute(new String[]{user.getUserKey()});
        }
    }

    /**
     * Takes the user key as its only parameter and returns the rendered Bitmap, or null when
     * encoding throws WriterException.
     */
    private class GenerateQrCodeAsyncTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            String userKey = params[0];
            Bitmap mBitmap = null;
            Map encodingHints = new HashMap();
            // Level H is ZXing's highest error-correction level, which makes the pattern denser
            // for the same key.
            encodingHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            final QRCodeWriter writer = new QRCodeWriter();
            try {
                // The same pixel size is requested for width and height; the loop below reads the
                // size back from the matrix so the bitmap matches what the writer produced.
                final int dimension = getResources().getDimensionPixelSize(R.dimen.dimen_qr_code);
                final int colorPrimary = mThemeUtil.getPrefsEventPrimaryColor();
                final int colorWhite = ContextCompat.getColor(mContext, android.R.color.white);
                final BitMatrix bitMatrix = writer.encode(userKey, BarcodeFormat.QR_CODE, dimension, dimension, encodingHints);
                final int width = bitMatrix.getWidth();
                final int height = bitMatrix.getHeight();
                // RGB_565 has no alpha and uses 2 bytes per pixel, for example a 600 by 600 code
                // takes 720,000 bytes.
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        // Set modules get the primary colour and unset ones white, writing every
                        // pixel one at a time.
                        mBitmap.setPixel(i, j, bitMatrix.get(i, j) ? colorPrimary : colorWhite);
                    }
                }
                return mBitmap;
            } catch (WriterException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Skips all view updates if the activity began finishing while the background work
            // ran.
            if (!isFinishing()) {
                mProgressBar.setVisibility(View.GONE);
                if (bitmap != null) {
                    final Uri imageUri = UiUtil.getImageUri(mContext, bitmap);
                    if (imageUri != null) {
                        UiUtil.loadQrImage(mContext, imageUri, mUserQrCodeImage);
                        // The bitmap is recycled only on this path, after getImageUri has produced
                        // a Uri from it.
                        bitmap.recycle();
                    }
                } else {
                    // The toast is wrapped so that an exception while showing it does not escape
                    // the callback.
                    try {
                        UiUtil.showToastMessage(mContext, "Error generating QR code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
