// Stand-in for Twitter Kit's Tweet model (Twitter Kit is not served here): the fields shown.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {

    @SerializedName("created_at")
    public String createdAt;

    /** Extended-mode responses carry full_text instead of text. */
    @SerializedName(value = "text", alternate = {"full_text"})
    public String text;

    public User user;
}
