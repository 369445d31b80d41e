// Stand-in for Twitter Kit's SessionManager (Twitter Kit is not served here). Sign-in is a plain
// stand-in that keeps no session, so clearing has nothing to remove.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    public void clearActiveSession() {
    }
}
