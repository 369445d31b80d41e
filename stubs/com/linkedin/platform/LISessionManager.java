// Stand-in for the LinkedIn mobile SDK's LISessionManager (the SDK is not served here). Sign-in is a
// plain stand-in: there is no LinkedIn app here, so init signs in at once with the access token that
// the system property linkedin.token holds and reports success, or reports an auth error when the
// property is unset. No sign-in result comes back through onActivityResult.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager sInstance;

    private final LISession mSession = new LISession();

    public static synchronized LISessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LISessionManager();
        }
        return sInstance;
    }

    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        mSession.setAccessToken(System.getProperty("linkedin.token"));
        if (mSession.isValid()) {
            listener.onAuthSuccess();
        } else {
            listener.onAuthError(new LIAuthError("LinkedIn app is not installed, cannot sign in for " + scope));
        }
    }

    public LISession getSession() {
        return mSession;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
