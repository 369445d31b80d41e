// Stand-in for Google Vision's Frame (play-services-vision is not served here): one camera image,
// preview bytes (NV21/YV12: the luminance plane comes first) with their size.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;

    public Metadata getMetadata() {
        return mMetadata;
    }

    /** The preview bytes as given; their first width*height bytes are the grey levels. */
    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mId;
        private long mTimestampMillis;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getId() {
            return mId;
        }

        public long getTimestampMillis() {
            return mTimestampMillis;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /** format: an android.graphics.ImageFormat with the luminance plane first (NV21, YV12). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            return this;
        }

        public Builder setId(int id) {
            mFrame.mMetadata.mId = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            mFrame.mMetadata.mTimestampMillis = timestampMillis;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
