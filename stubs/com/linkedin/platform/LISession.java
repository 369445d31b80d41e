// Stand-in for the LinkedIn mobile SDK's LISession (the SDK is not served here). Sign-in is a plain
// stand-in that never succeeds, so the session holds no access token and is never valid.
package com.linkedin.platform;

public class LISession {

    /** The access token of a signed-in member; there is none here. */
    public String getAccessToken() {
        return null;
    }

    public boolean isValid() {
        return getAccessToken() != null;
    }
}
