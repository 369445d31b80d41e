// Stand-in for Google Vision's BarcodeDetector (play-services-vision is not served here). It really
// decodes: QR codes are read from each frame with ZXing (core is on the class path); a frame that the plain read
// misses is read once more as a pure code (the frame holds one upright code), as ZXing's plain read fails on some
// clean codes that a real detector reads. An item's tracking id is the hash of its text, so a code that stays in
// view keeps its tracker.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {

    /** Only QR codes are decoded: they are read when asked for, or when all formats are (0). */
    private final boolean mReadsQrCodes;

    private BarcodeDetector(int formats) {
        mReadsQrCodes = formats == 0 || (formats & Barcode.QR_CODE) != 0;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (!mReadsQrCodes) {
            return found;
        }
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.rewind();
        byte[] luminance = new byte[width * height];
        data.get(luminance);
        LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result;
            try {
                result = new QRCodeReader().decode(bitmap);
            } catch (ReaderException e) {
                result = new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true));
            }
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            ResultPoint[] points = result.getResultPoints();
            barcode.cornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                barcode.cornerPoints[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            }
            found.put(result.getText().hashCode(), barcode);
        } catch (ReaderException e) {
            // no readable QR code in this frame
        }
        return found;
    }

    public static class Builder {
        private int mFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
