// Stand-in for Twitter Kit's DefaultLogger (Twitter Kit is not served here): writes to android.util.Log
// at or above the given level.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {

    private final int mLogLevel;

    public DefaultLogger(int logLevel) {
        mLogLevel = logLevel;
    }

    public void log(int priority, String tag, String msg) {
        if (priority >= mLogLevel) {
            Log.println(priority, tag, msg);
        }
    }
}
