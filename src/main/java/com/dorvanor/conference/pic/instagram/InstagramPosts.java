/*
 * Wraps one media object of an Instagram JSON answer. The constructor reads its type, creation
 * time, author, caption and standard-resolution image and video URLs once, and
 * retrieveInstagramPostList maps a whole data array to these objects in order. Every field is read
 * with opt calls, so absent keys give empty text rather than exceptions, and the getters only hand
 * back what the constructor stored.
 */
package com.dorvanor.conference.pic.instagram;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One media item of the Instagram API v1 "data" array: type ("image" or "video"), created_time
 * (epoch seconds as text), user, caption and the standard resolution image or video.
 */
public class InstagramPosts {

    private String postType;
    private String createdTime;
    /**
     * These three stay "" when the media object has no user object, because the constructor only
     * overwrites them inside that check.
     */
    private String postUsername = "";
    private String postFullname = "";
    private String postProfilePhotoUrl = "";
    private String captionText;
    private String standardPhotoUrl;
    private String standardVideoUrl;

    /**
     * Missing texts become "" (a media item without caption has caption null).
     */
    public InstagramPosts(JSONObject media) {
        postType = media.optString("type");
        createdTime = media.optString("created_time");
        JSONObject user = media.optJSONObject("user");
        if (user != null) {
            postUsername = user.optString("username");
            postFullname = user.optString("full_name");
            postProfilePhotoUrl = user.optString("profile_picture");
        }
        JSONObject caption = media.optJSONObject("caption");
        // A JSON null caption is not a JSONObject, so optJSONObject returns null here and the
        // caption text becomes "".
        captionText = caption != null ? caption.optString("text") : "";
        standardPhotoUrl = standardResolutionUrl(media.optJSONObject("images"));
        // An item without a videos object gets "" as its video URL.
        standardVideoUrl = standardResolutionUrl(media.optJSONObject("videos"));
    }

    /**
     * A null array gives an empty list.
     */
    public static ArrayList<InstagramPosts> retrieveInstagramPostList(JSONArray data) throws JSONException {
        ArrayList<InstagramPosts> posts = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                // getJSONObject throws when an element is not an object, so one bad entry aborts
                // the whole list instead of being skipped.
                posts.add(new InstagramPosts(data.getJSONObject(i)));
            }
        }
        return posts;
    }

    private static String standardResolutionUrl(JSONObject resolutions) {
        // A missing level at either depth gives "", for example when images is present but has no
        // standard_resolution key.
        if (resolutions == null || resolutions.optJSONObject("standard_resolution") == null) {
            return "";
        }
        return resolutions.optJSONObject("standard_resolution").optString("url");
    }

    public String getPostType() {
        return postType;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getPostUsername() {
        return postUsername;
    }

    public String getPostFullname() {
        return postFullname;
    }

    public String getPostProfilePhotoUrl() {
        return postProfilePhotoUrl;
    }

    public String getCaptionText() {
        return captionText;
    }

    public String getStandardPhotoUrl() {
        return standardPhotoUrl;
    }

    public String getStandardVideoUrl() {
        return standardVideoUrl;
    }
}
