// Stand-in for Twitter Kit's Search model (Twitter Kit is not served here): a search response.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Search {

    @SerializedName("statuses")
    public List<Tweet> tweets;
}
