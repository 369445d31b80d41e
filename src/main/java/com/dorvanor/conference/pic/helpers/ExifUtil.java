package com.dorvanor.conference.pic.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the EXIF orientation of photos into a rotation in degrees.
 */
public class ExifUtil {

    private static final String TAG = "ExifUtil";

    /**
     * Returns the bitmap turned upright as the EXIF orientation of the image at the uri says. The
     * bitmap is returned as it is when the uri has no orientation or cannot be read.
     */
    public static Bitmap rotateBitmap(Context context, Uri uri, Bitmap bitmap) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                try {
                    orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading orientation of " + uri, e);
        }
        int rotation = getRotation(orientation);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Degrees clockwise for an EXIF orientation value: 6 gives 90, 3 gives 180, 8 gives 270 and
     * anything else 0.
     */
    public static int getRotation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
