// Stand-in for Google Play services' availability check (play-services-base is not served here).
// The host program (Robolectric) plays the device: Play services count as present. The rest comes
// from the real GoogleApiAvailabilityLight of play-services-basement, which is on the class path.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error; requestCode would start the resolution, which has nothing to resolve here. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .create();
    }
}
