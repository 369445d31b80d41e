// Stand-in for Google Vision's MultiProcessor (play-services-vision is not served here): one Tracker
// per tracking id, made by the Factory when the id first appears, dropped (onDone) after the id has
// been missing for more than MAX_GAP_FRAMES frames.
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    /**
     * The gap is fixed at 3 here, while the Vision Builder lets callers set it through
     * setMaxGapFrames.
     */
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final SparseArray<Tracker<T>> mTrackers = new SparseArray<>();
    private final SparseIntArray mMissingFrames = new SparseIntArray();

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = mTrackers.get(id);
            if (tracker == null) {
                tracker = mFactory.create(item);
                mTrackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            tracker.onUpdate(detections, item);
            mMissingFrames.delete(id);
        }
        for (int i = mTrackers.size() - 1; i >= 0; i--) {
            int id = mTrackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) {
                continue;
            }
            int gap = mMissingFrames.get(id) + 1;
            if (gap > MAX_GAP_FRAMES) {
                mTrackers.valueAt(i).onDone();
                mTrackers.removeAt(i);
                mMissingFrames.delete(id);
            } else {
                mMissingFrames.put(id, gap);
                mTrackers.valueAt(i).onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < mTrackers.size(); i++) {
            mTrackers.valueAt(i).onDone();
        }
        mTrackers.clear();
        mMissingFrames.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }
}
