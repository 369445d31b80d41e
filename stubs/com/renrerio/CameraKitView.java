// Stand-in for the CameraKitView camera widget (a camera device; not served here). There is no
// camera: the view shows a plain dark preview naming the facing in use, and captureImage hands back
// a JPEG of what the view shows, on the calling thread.
package com.renrerio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CameraKitView extends View {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFacingFront;

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The preview has no camera to start or stop. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void toggleFacing() {
        mFacingFront = !mFacingFront;
        invalidate();
    }

    public void captureImage(ImageCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.recycle();
        callback.onImage(this, jpeg.toByteArray());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(mFacingFront ? "Front camera" : "Back camera", getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }
}
