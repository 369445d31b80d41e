package com.dorvanor.conference.pic.qr.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTracker extends Tracker<Barcode> {

    private BarcodeGraphicTrackerCallback mListener;

    /**
     * The context must implement BarcodeGraphicTrackerCallback, or this cast throws
     * ClassCastException as soon as a tracker is created.
     */
    BarcodeTracker(Context context) {
        this.mListener = (BarcodeGraphicTrackerCallback) context;
    }

    /**
     * Consume the item instance detected by implementing the
     * BarcodeGraphicTrackerCallback interface method in the Context passed to this tracker.
     *
     * @param id   {@link Integer} representing the unique id of each barcode.
     * @param item {@link Barcode} containing the barcode related information.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // Barcodes without a display value are dropped. This fires once per newly tracked id, so a
        // code that stays in view is not reported again.
        if (item.displayValue != null)
            mListener.onDetectedQrCode(item);
    }

    /**
     * Define the callback for detected Barcodes.
     */
    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode item);
    }
}
