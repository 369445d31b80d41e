package com.dorvanor.conference.pic.qr.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Holds the SurfaceView the camera preview is drawn into. A camera source handed to start runs as
 * soon as the surface exists, which may be later than the call. The surface fills this view.
 */
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG = "CameraSourcePreview";

    private SurfaceView mSurfaceView;
    private CameraSource mCameraSource;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                    stop();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        mCameraSource = cameraSource;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            // Cleared first: after a failed start the caller releases the source, so a later
            // surface must not retry it.
            mStartRequested = false;
            mCameraSource.start(mSurfaceView.getHolder());
        }
    }

}
