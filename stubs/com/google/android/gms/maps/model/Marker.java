// Stand-in for Google Maps' Marker (play-services-maps is not served here): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    public final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
