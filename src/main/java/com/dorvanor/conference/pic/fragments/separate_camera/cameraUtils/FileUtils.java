package com.dorvanor.conference.pic.fragments.separate_camera.cameraUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes finished camera pictures to JPEG files in the app's cache folder and reports each path.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public interface FileUtilsCallbacks {
        /**
         * Called on the thread that saved the file (StickerSaver's background thread).
         */
        void onImageFileSaved(String filePath);
    }

    private Context mContext;
    private FileUtilsCallbacks mCallbacks;

    public FileUtils(Context context, FileUtilsCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    /**
     * Saves the bitmap at full quality. On failure only the error is logged and no path is
     * reported.
     */
    void saveImage(Bitmap bitmap) {
        try {
            File file = File.createTempFile("filterPhoto", ".jpg", mContext.getCacheDir());
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            mCallbacks.onImageFileSaved(file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Could not save the picture", e);
        }
    }
}
