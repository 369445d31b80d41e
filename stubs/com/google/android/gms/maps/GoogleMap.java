// Stand-in for Google Maps' GoogleMap (play-services-maps is not served here): keeps the markers and
// the camera position the app sets and has its MapView redraw them. The camera jumps (no animation).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final MapView mView;
    final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);

    GoogleMap(MapView view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
        mView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
