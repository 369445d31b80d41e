/*
 * Static UI helpers: a progress dialog, snackbar and toast, keyboard hiding, color lookup, and a
 * family of image loaders built on the app-wide Picasso instance. Each loader chains fit with a
 * scale mode, an optional placeholder, circle transform or rotation, and logs success or failure
 * in a callback. Loaders that take a Bitmap first store it in MediaStore through getImageUri so
 * Picasso can load it by Uri. They then call removeSaveUri in both callbacks to delete that
 * temporary image, using getRealPathFromURI to turn the content Uri back into a file path.
 * loadQrImage and loadImageUri apply the same delete to the Uri they are given.
 */
package com.dorvanor.conference.pic.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class UiUtil {

    private static final String TAG = UiUtil.class.getSimpleName();

    /**
     * Returns an unshown dialog that neither the back key nor an outside touch can dismiss, so the
     * caller must show it and dismiss it explicitly.
     */
    public static ProgressDialog initializeProgressDialog(Context context, String title) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(title);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Long-duration snackbar attached to the given coordinator layout. It is recolored to
     * colorPrimary with white text by reaching into the library's snackbar_text view.
     */
    public static void showSnackBar(String messageText, CoordinatorLayout coordinatorLayout, Context context) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, messageText, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void showToastMessage(Context context, String message) {
        // A null context just skips the toast instead of throwing.
        if (context != null)
            Toast.makeText(context, message,
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the bitmap into the shared MediaStore image collection under the title "Title". It
     * returns the content Uri of the new entry, or null when the insert gives no path.
     */
    public static Uri getImageUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);

        if (path != null) {
            return Uri.parse(path);
        }
        return null;
    }

    /**
     * Deletes the file behind a MediaStore Uri, then broadcasts a media scan of that path so the
     * media index picks up the removal. Any exception, such as one from a null Uri or an
     * unresolvable path, is logged rather than thrown.
     */
    public static void removeSaveUri(Context context, Uri uri) {
        try {
            Log.d(TAG, "Removing photo uri: " + uri.toString() + "-----" + uri.getPath());
            // A null path from getRealPathFromURI makes the File constructor throw, which ends in
            // the catch below.
            File fileToDelete = new File(getRealPathFromURI(context, uri));
            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {
                    Log.i(TAG, "File's deleted");
                } else {
                    Log.w(TAG, "File was not deleted");
                }
            } else {
                Log.w(TAG, "File does not exist");
            }

            // Sent whether or not the file existed or was deleted, so the scanner always rechecks
            // that path.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileToDelete)));
        } catch (Exception e) {
            Log.e(TAG, "Error removing image Uri", e);
        }

    }

    public static String getRealPathFromURI(Context context, Uri contentUri) throws Exception {
        String filePath;
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            filePath = contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                filePath = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
        Log.d(TAG, "Real Uri Path: " + filePath);
        return filePath;
    }

    /**
     * Loads from a file with the circle crop. Both callbacks are empty, so neither success nor
     * failure is logged.
     */
    public static void loadImageCircle(final Context context, File file, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(file)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
    }

    /**
     * The bitmap is first written to MediaStore so Picasso can load it by Uri. The temporary entry
     * is removed after the load, whether it succeeds or fails.
     */
    public static void loadImageCircle(final Context context, Bitmap bitmap, int placeholder, ImageView imageView) {
        final Uri uri = UiUtil.getImageUri(context, bitmap);
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        // By this point the image has been decoded into the view, so removing the
                        // MediaStore copy does not change what is shown.
                        removeSaveUri(context, uri);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                        removeSaveUri(context, uri);
                    }
                });
    }

    /**
     * The string goes straight to Picasso as a path or URL. Nothing is stored or deleted, and the
     * callbacks only log.
     */
    public static void loadImageCircle(final Context context, String bitmap, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(bitmap)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Rotates by the given degrees and bypasses Picasso's memory and disk caches, so a Uri whose
     * content has changed is read again. degrees is unboxed for rotate, so it must not be null.
     */
    public static void loadImageCircle(final Context context, final Uri uri, int placeholder, ImageView imageView, Integer degrees) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeholder)
                .rotate(degrees)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Same circle crop as the rotating overload, but with no rotation and with normal caching.
     */
    public static void loadImageCircle(final Context context, final Uri uri, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Scales the whole image down to fit inside the view without cropping, showing the placeholder
     * while it loads.
     */
    public static void loadImageCenterInside(final Context context, String uri, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerInside()
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Uri form of the centerInside loader above. The Uri is left in place afterwards.
     */
    public static void loadImageCenterInside(final Context context, final Uri uri, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerInside()
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Crops the image to fill the view with centerCrop and sets no placeholder.
     */
    public static void loadImageCenterInside(final Context context, final Uri uri, ImageView imageView) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerCrop()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Fills the view and crops the overflow, showing the placeholder while it loads.
     */
    public static void loadImageCenterCrop(final Context context, final Uri uri, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerCrop()
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Same temporary-MediaStore flow as the Bitmap circle loader, but fits the image inside the
     * view instead of cropping it to a circle.
     */
    public static void loadImageNewsFeedPost(final Context context, Bitmap bitmap, int placeholder, ImageView imageView) {
        final Uri uri = UiUtil.getImageUri(context, bitmap);
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerInside()
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        removeSaveUri(context, uri);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                        removeSaveUri(context, uri);
                    }
                });
    }

    /**
     * Fits the image inside the view after rotating it. degrees is unboxed and must not be null,
     * and the Uri is not deleted afterwards.
     */
    public static void loadImageNewsFeedPost(final Context context, final Uri uri, int placeholder, ImageView imageView, Integer degrees) {
        ConferenceApplication.sPicasso.load(uri)
                .fit()
                .centerInside()
                .placeholder(placeholder)
                .rotate(degrees)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                    }
                });
    }

    /**
     * Deletes the file behind imageUri in both callbacks, so the image is shown once and not kept
     * in storage. Pass only a Uri whose file may be removed.
     */
    public static void loadQrImage(final Context context, final Uri imageUri, ImageView imageView) {
        ConferenceApplication.sPicasso.load(imageUri)
                .fit()
                .centerInside()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        removeSaveUri(context, imageUri);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                        removeSaveUri(context, imageUri);
                    }
                });
    }

    /**
     * Same as loadQrImage but with a placeholder: the file behind imageUri is deleted after every
     * load attempt.
     */
    public static void loadImageUri(final Context context, final Uri imageUri, int placeholder, ImageView imageView) {
        ConferenceApplication.sPicasso.load(imageUri)
                .fit()
                .centerInside()
                .placeholder(placeholder)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Image loading successful");
                        removeSaveUri(context, imageUri);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Image loading failed");
                        removeSaveUri(context, imageUri);
                    }
                });
    }

    /**
     * Hides the keyboard using the focused view's window token. When no view has focus there is no
     * token, and nothing is hidden.
     */
    public static void closeSoftKeyboardActivity(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            Log.d(TAG, "View is not null");
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else{
            Log.d(TAG, "View is null");
        }
    }

    /**
     * Uses the token of the fragment view's root, so the fragment must already have a view;
     * getView() returning null would throw here.
     */
    public static void closeSoftKeyboardFragment(Fragment fragment) {
        View view = fragment.getView().getRootView();
        if (view != null) {
            Log.d(TAG, "View is not null");
            InputMethodManager inputManager = (InputMethodManager) fragment.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else{
            Log.d(TAG, "View is null");
        }
    }

    /**
     * Resources.getColor(int, Theme) exists from API 23 (M); older versions use the
     * single-argument form. The null theme resolves the color without theme attributes.
     */
    public static int getColorResource(int colorResourceId, Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorResourceId,null);
        } else {
            return context.getResources().getColor(colorResourceId);
        }
    }
}
