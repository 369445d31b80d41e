package com.dorvanor.conference.pic.qr.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera's preview into a surface and hands the newest NV21 preview frame to a
 * detector on a worker thread; frames arriving while the detector is busy are dropped. Built with
 * {@link Builder}, started and stopped by {@link CameraSourcePreview}.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private Thread mProcessingThread;
    private final FrameProcessor mFrameProcessor = new FrameProcessor();

    public static class Builder {

        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        /**
         * One of Camera.CameraInfo.CAMERA_FACING_BACK / CAMERA_FACING_FRONT.
         */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /**
         * The supported preview size nearest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /**
         * Applied when the camera supports it; null keeps the camera's default.
         */
        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        /**
         * Applied when the camera supports it; null keeps the camera's default.
         */
        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Opens the camera, shows its preview in the surface and starts feeding the detector. Does
     * nothing if already started.
     *
     * @throws IOException if there is no camera facing the requested way or the surface cannot
     *                     take the preview
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            mCamera = openCamera();
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();

            mFrameProcessor.setActive(true);
            mProcessingThread = new Thread(mFrameProcessor, TAG);
            mProcessingThread.start();
        }
    }

    /**
     * Stops the preview and the frame feed and closes the camera; start can be called again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            mFrameProcessor.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Interrupted while waiting for the frame thread to end");
                }
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be used afterwards.
     */
    public void release() {
        stop();
        mDetector.release();
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera with facing " + mFacing);
        }

        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        final Camera.Size previewSize = nearestPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
        parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (mFocusMode != null && parameters.getSupportedFocusModes().contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        // A camera without a flash lists no flash modes at all.
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayOrientation(cameraInfo));

        mFrameProcessor.setFrameSize(previewSize.width, previewSize.height);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mFrameProcessor.setNextFrame(data);
            }
        });
        return camera;
    }

    /**
     * Camera sizes are landscape, so the requested size (the display's, often portrait) is
     * compared with its longer side as width.
     */
    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        int width = Math.max(mRequestedWidth, mRequestedHeight);
        int height = Math.min(mRequestedWidth, mRequestedHeight);
        Camera.Size nearest = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(nearest.width - width) + Math.abs(nearest.height - height)) {
                nearest = size;
            }
        }
        return nearest;
    }

    /**
     * Ranges are in frames per second times 1000.
     */
    private int[] nearestFpsRange(List<int[]> ranges) {
        int fps = (int) (mRequestedFps * 1000.0f);
        int[] nearest = ranges.get(0);
        for (int[] range : ranges) {
            if (Math.abs(fps - range[0]) + Math.abs(fps - range[1])
                    < Math.abs(fps - nearest[0]) + Math.abs(fps - nearest[1])) {
                nearest = range;
            }
        }
        return nearest;
    }

    /**
     * Turns the preview upright for the current screen rotation.
     */
    private int displayOrientation(Camera.CameraInfo cameraInfo) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Keeps only the newest preview frame and passes it to the detector when the worker is free.
     */
    private class FrameProcessor implements Runnable {

        private final Object mLock = new Object();
        private final long mStartTimeMillis = SystemClock.elapsedRealtime();
        private boolean mActive;
        private byte[] mPendingFrame;
        private int mWidth;
        private int mHeight;
        private int mFrameId;

        void setFrameSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                mPendingFrame = null;
                mLock.notifyAll();
            }
        }

        void setNextFrame(byte[] data) {
            synchronized (mLock) {
                mPendingFrame = data;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (mLock) {
                    while (mActive && mPendingFrame == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Frame thread interrupted", e);
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingFrame;
                    mPendingFrame = null;
                }

                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), mWidth, mHeight, ImageFormat.NV21)
                        .setId(mFrameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime() - mStartTimeMillis)
                        .build();
                try {
                    mDetector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    // A failure on one frame must not end the feed.
                    Log.e(TAG, "Detector failed on a frame", e);
                }
            }
        }
    }
}
