// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served here): an image
// for a marker, here a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }
}
