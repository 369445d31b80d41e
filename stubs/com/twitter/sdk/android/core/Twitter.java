// Stand-in for Twitter Kit's Twitter entry point (Twitter Kit is not served here): keeps the config
// the app initialises the kit with.
package com.twitter.sdk.android.core;

public class Twitter {

    static TwitterConfig sConfig;

    public static void initialize(TwitterConfig config) {
        sConfig = config;
    }
}
