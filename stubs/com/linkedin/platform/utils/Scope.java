// Stand-in for the LinkedIn mobile SDK's Scope (the SDK is not served here): the permissions asked for.
package com.linkedin.platform.utils;

import android.text.TextUtils;

public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";

    private final String mValue;

    private Scope(String value) {
        mValue = value;
    }

    public static Scope build(String... permissions) {
        return new Scope(TextUtils.join(" ", permissions));
    }

    @Override
    public String toString() {
        return mValue;
    }
}
