/*
 * Gives the multiprocessor a new BarcodeTracker for each newly seen barcode, each reporting to the
 * stored context. That context must implement BarcodeGraphicTrackerCallback, or the tracker's
 * constructor throws a ClassCastException.
 */
package com.dorvanor.conference.pic.qr.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private Context mContext;

    BarcodeTrackerFactory(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(mContext);
    }
}
