// Stand-in for Twitter Kit's TwitterConfig (Twitter Kit is not served here).
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * The builder ignores the context it is given, even null, whereas Twitter Kit's builder rejects a
 * null context.
 */
public class TwitterConfig {

    final TwitterAuthConfig authConfig;
    final DefaultLogger logger;
    final boolean debug;

    private TwitterConfig(TwitterAuthConfig authConfig, DefaultLogger logger, boolean debug) {
        this.authConfig = authConfig;
        this.logger = logger;
        this.debug = debug;
    }

    public static class Builder {
        private TwitterAuthConfig mAuthConfig;
        private DefaultLogger mLogger;
        private boolean mDebug;

        public Builder(Context context) {
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mAuthConfig = authConfig;
            return this;
        }

        public Builder logger(DefaultLogger logger) {
            mLogger = logger;
            return this;
        }

        public Builder debug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(mAuthConfig, mLogger, mDebug);
        }
    }
}
