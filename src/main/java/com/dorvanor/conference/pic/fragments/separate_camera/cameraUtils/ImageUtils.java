package com.dorvanor.conference.pic.fragments.separate_camera.cameraUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a filter overlay over a camera picture.
 */
public class ImageUtils {

    /**
     * Drawing needs nothing from the screen's context.
     */
    public ImageUtils(Context context) {
    }

    /**
     * Stretches the overlay (the filter page as drawn on screen) over the whole photo and draws it
     * onto the photo itself, which must be mutable.
     */
    Bitmap drawOverlay(Bitmap photo, Bitmap overlay) {
        Canvas canvas = new Canvas(photo);
        canvas.drawBitmap(overlay, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
        return photo;
    }
}
