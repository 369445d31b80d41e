// Stand-in for Google Vision's Tracker (play-services-vision is not served here): follows one item
// across frames; the MultiProcessor calls these, subclasses override what they need.
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
