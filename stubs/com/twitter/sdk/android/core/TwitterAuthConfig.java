// Stand-in for Twitter Kit's TwitterAuthConfig (Twitter Kit is not served here): the app's consumer
// key and secret. Sign-in is a plain stand-in, so nothing signs requests with them.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String mConsumerKey;
    private final String mConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }
}
