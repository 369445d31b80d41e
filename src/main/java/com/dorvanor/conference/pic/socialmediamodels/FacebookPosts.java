package com.dorvanor.conference.pic.socialmediamodels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One post of a Graph API page feed: message, story and created_time
 * ("yyyy-MM-dd'T'HH:mm:ssZ", e.g. "2026-03-10T09:00:00+0000").
 */
public class FacebookPosts {

    private String postMessage;
    private String postStory;
    private String createdTime;

    /**
     * Missing message or story become "".
     */
    public FacebookPosts(JSONObject post) {
        postMessage = post.optString("message");
        postStory = post.optString("story");
        createdTime = post.optString("created_time");
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List<FacebookPosts> getFromJsonArray(JSONArray data) {
        List<FacebookPosts> posts = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject post = data.optJSONObject(i);
                if (post != null) {
                    posts.add(new FacebookPosts(post));
                }
            }
        }
        return posts;
    }

    public String getPostMessage() {
        return postMessage;
    }

    public String getPostStory() {
        return postStory;
    }

    public String getCreatedTime() {
        return createdTime;
    }
}
