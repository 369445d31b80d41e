// Stand-in for Google Vision's Detector (play-services-vision is not served here).
// receiveFrame runs detect on the calling thread and hands the detections to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** The items found in one frame, keyed by a tracking id that stays the same for the same item. */
    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }
}
