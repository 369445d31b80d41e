// Stand-in for Twitter Kit's TwitterCore (Twitter Kit is not served here): the session manager and
// the API client. The client is built on each call so it follows the twitter.api.url setting.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> mSessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return mSessionManager;
    }

    public TwitterApiClient getApiClient() {
        return new TwitterApiClient(Twitter.sConfig);
    }
}
