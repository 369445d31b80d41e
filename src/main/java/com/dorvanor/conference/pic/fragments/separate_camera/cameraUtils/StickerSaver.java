package com.dorvanor.conference.pic.fragments.separate_camera.cameraUtils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Off the UI thread, draws the filter overlay onto the captured photo and saves the result; the
 * path arrives through FileUtils' callback, then stickerSaverCallback hears that the task is done.
 */
public class StickerSaver extends AsyncTask<Void, Void, Void> {

    public interface stickerSaverCallback {
        void onStickerProcessingFinished();
    }

    private stickerSaverCallback mCallback;
    private ImageUtils mImageUtils;
    private FileUtils mFileUtils;
    private Bitmap mPhoto;
    private Bitmap mOverlay;

    public StickerSaver(stickerSaverCallback callback, ImageUtils imageUtils, FileUtils fileUtils,
                        Bitmap photo, Bitmap overlay) {
        mCallback = callback;
        mImageUtils = imageUtils;
        mFileUtils = fileUtils;
        mPhoto = photo;
        mOverlay = overlay;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        mFileUtils.saveImage(mImageUtils.drawOverlay(mPhoto, mOverlay));
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mCallback.onStickerProcessingFinished();
    }
}
