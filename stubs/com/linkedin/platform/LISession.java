// Stand-in for the LinkedIn mobile SDK's LISession (the SDK is not served here): the access token of
// the member that LISessionManager.init signed in, or none.
package com.linkedin.platform;

public class LISession {

    private String mAccessToken;

    /** The access token of the signed-in member, or null. */
    public String getAccessToken() {
        return mAccessToken;
    }

    void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public boolean isValid() {
        return getAccessToken() != null;
    }
}
