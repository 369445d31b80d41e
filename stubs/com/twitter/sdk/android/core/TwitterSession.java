// Stand-in for Twitter Kit's TwitterSession (Twitter Kit is not served here): a signed-in account.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long mUserId;
    private final String mUserName;

    public TwitterSession(long userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}
