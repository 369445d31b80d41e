// Stand-in for Google Vision's Barcode (play-services-vision is not served here): what the detector
// read from one code. Parcelable, as it travels in an Intent extra.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode() {
    }

    private Barcode(Parcel in) {
        format = in.readInt();
        rawValue = in.readString();
        displayValue = in.readString();
        cornerPoints = in.createTypedArray(Point.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(format);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeTypedArray(cornerPoints, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
