// Stand-in for Google Maps' CameraUpdate (play-services-maps is not served here): the camera
// position a move or animation ends at.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
