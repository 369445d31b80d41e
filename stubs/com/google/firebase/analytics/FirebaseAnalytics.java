// Stand-in for Firebase's FirebaseAnalytics (firebase-analytics is not served here): the app only keeps the
// instance and logs no events.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
