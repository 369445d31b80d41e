/*
 * Renders the signed-in user's id as a QR code drawn in the event's primary theme colour. onStart
 * checks the read and write external storage permissions and, when both are granted, shows the
 * progress bar and starts an AsyncTask that encodes the uid off the main thread. onPostExecute
 * hides the progress bar, turns the bitmap into a Uri through UiUtil.getImageUri and loads that
 * Uri into the image view. onRequestPermissionsResult starts the same generation when a storage
 * permission request comes back granted.
 */
package com.dorvanor.conference.pic.fragments.info;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.util.HashMap;
import java.util.Map;

public class ViewProfileQrCodeFragment extends ThemedFragment {
    private static final String TAG = "ViewProfileQrCodeFragment";

    /**
     * Captured once in onCreateView and then used by the permission handling and by the background
     * task to reach resources and colours.
     */
    private Activity mActivity;

    private ImageView mUserQrCodeImage;
    private ProgressBar mProgressBar;

    public ViewProfileQrCodeFragment() {
        // Required empty public constructor
    }

    public static ViewProfileQrCodeFragment newInstance() {
        return new ViewProfileQrCodeFragment();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_my_qr_code),

                false);
        mActivity = getActivity();
        View fragmentView =
                inflater.inflate(R.layout.fragment_view_profile_qr_code, container, false);
        mUserQrCodeImage = fragmentView.findViewById(R.id.image_user_qr_code);
        mProgressBar = fragmentView.findViewById(R.id.progress_bar);
        return fragmentView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtil writeStoragePermission;

        // Only grantResults[0] is examined; an empty array, as from a cancelled request, takes the
        // denial branch and shows the toast.
        switch (requestCode) {
            case 2:
                // Generating also needs the write permission to be granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     writeStoragePermission =
                            new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (writeStoragePermission.isPermissionGranted()) {
                        generateQrCode();
                    }
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            case 3:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    generateQrCode();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionUtil readStoragePermission =
                new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writeStoragePermission =
                new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Generation runs only when both permissions are held, and it runs again on every start,
        // so the code is rebuilt each time the fragment becomes visible.
        if (readStoragePermission.isPermissionGranted() && writeStoragePermission.isPermissionGranted()) {
                generateQrCode();
        }
    }

    private void generateQrCode() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Requires a signed-in user, since getCurrentUser() is dereferenced at once; the uid
        // string is the text placed in the QR code.
        new GenerateQrCodeAsyncTask().execute(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /**
     * A non-static inner class, so it reads mActivity, mThemeUtil from ThemedFragment and the
     * views directly.
     */
    private class GenerateQrCodeAsyncTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            String text2Qr = params[0];
            Map<EncodeHintType, ErrorCorrectionLevel> hashMap = new HashMap<>();
            // Level H is the highest QR error-correction level, letting the code still scan with
            // roughly 30% of it damaged.
            hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            try {
                int dimensionQrCode =
                        mActivity.getResources().getDimensionPixelSize(R.dimen.dimen_qr_code);
                int primaryThemeColor = mThemeUtil.getPrefsEventPrimaryColor();
                int white = ContextCompat.getColor(mActivity, android.R.color.white);

                // The requested size comes from a dimension resource; width and height are then
                // read back from the matrix instead of being reused.
                BitMatrix bitMatrix =
                        writer.encode(text2Qr, BarcodeFormat.QR_CODE, dimensionQrCode,
                                dimensionQrCode, hashMap);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // RGB_565 stores 2 bytes per pixel and no alpha, which is enough because only two
                // opaque colours are drawn.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    // One setPixel call per pixel; for a 600-pixel side that is 360,000 calls,
                    // which is why this runs in doInBackground.
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? primaryThemeColor :
                                white);
                    }
                }

                return bmp;

            } catch (WriterException e) {
                e.printStackTrace();
            }
            // Reached only after a WriterException; onPostExecute turns the null into an error
            // toast.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The progress bar is hidden before the visibility check, so it clears even when the
            // result is then ignored.
            mProgressBar.setVisibility(View.GONE);
            // Skips all view updates when the fragment is no longer visible by the time encoding
            // finishes.
            if (isVisible()) {
                if (bitmap != null) {
                    Uri qrImageUri = UiUtil.getImageUri(getContext(), bitmap);
                    if (qrImageUri != null) {
                        UiUtil.loadQrImage(getContext(), qrImageUri, mUserQrCodeImage);
                        // The bitmap is recycled only after its Uri has been obtained and the load
                        // into the image view has been requested.
                        bitmap.recycle();
                    }
                } else {
                    try {
                        UiUtil.showToastMessage(getContext(), "Error generating QR code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
