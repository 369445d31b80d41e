/*
 * Represents a news feed post: read from a database snapshot, written back as a map when a post is
 * created, and passed between Android components as a Parcelable. The snapshot supplies the key,
 * author, text, like and comment counts, flag and creation time. The liked state, attached image,
 * orientation and author User are set only through setters, and are carried only through the
 * parcel. A value of an unexpected type leaves its field at the default.
 */
package com.dorvanor.conference.pic.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class NewsFeedPosts implements Parcelable {

    //News Feed Details
    public static final String NEWS_FEED_TIMESTAMP = "created_at_timestamp";
    private String newsFeedKey = "";
    private String authorKey = "";
    private String content = "";
    /**
     * The counts are read only as Long; any other type leaves them at 0.
     */
    private Long totalLikes = 0L;
    private Long totalComments = 0L;
    private Boolean isFlagged = false;
    private Long timestamp = 0L;

    /*User LiKing*/
    private Boolean isLiked = false;
    /*Attachments*/
    private Uri imageUri;
    /**
     * Defaults to 0 and is never read from a snapshot or written by toMapPost.
     */
    private Integer orientation = 0;

    /*User Author Details*/
    private User authorUser;

    public NewsFeedPosts() {
    }

    /**
     * Child keys are trimmed before matching, so a key with stray spaces still matches. Both
     * author_id and author fill authorKey; if both exist, whichever child comes later in iteration
     * wins. Unknown keys are ignored.
     */
    public NewsFeedPosts(DataSnapshot dataSnapshot) {

        this.newsFeedKey = dataSnapshot.getKey();
        for (DataSnapshot post : dataSnapshot.getChildren()) {
            switch (post.getKey().trim()) {
                case "author_id":
                    if (post.getValue() instanceof String) {
                        this.authorKey = (String) post.getValue();
                    }
                    break;
                case "author":
                    if (post.getValue() instanceof String) {
                        this.authorKey = (String) post.getValue();
                    }
                    break;
                case "content":
                    if (post.getValue() instanceof String) {
                        // Only string values reach here, so String.valueOf returns the same text.
                        this.content = String.valueOf(post.getValue());
                    }
                    break;
                case "total_likes":
                    if (post.getValue() instanceof Long) {
                        this.totalLikes = (Long) post.getValue();
                    }
                    break;
                case "total_comments":
                    if (post.getValue() instanceof Long) {
                        this.totalComments = (Long) post.getValue();
                    }
                    break;
                case "is_flagged":
                    if (post.getValue() instanceof Boolean) {
                        this.isFlagged = (Boolean) post.getValue();
                    }
                    break;
                case NEWS_FEED_TIMESTAMP:
                    if (post.getValue() instanceof Long) {
                        this.timestamp = (Long) post.getValue();
                    } else if (post.getValue() instanceof Double) {
                        // A Double timestamp is truncated toward zero, so 12.9 becomes 12.
                        this.timestamp = ((Double) post.getValue()).longValue();
                    }
                    break;
            }
        }
    }

    /**
     * Reads fields, including the image Uri, in the same order writeToParcel writes them; both
     * sides must change together.
     */
    protected NewsFeedPosts(Parcel in) {
        newsFeedKey = in.readString();
        authorKey = in.readString();
        content = in.readString();
        totalLikes = (Long) in.readValue(Long.class.getClassLoader());
        totalComments = (Long) in.readValue(Long.class.getClassLoader());
        isFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
        timestamp = (Long) in.readValue(Long.class.getClassLoader());
        isLiked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        authorUser = in.readParcelable(User.class.getClassLoader());
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        orientation = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Exclude
    public Map<String, Object> toMapPost() {
        HashMap<String, Object> postMap = new HashMap<>();
        postMap.put("content", this.content);
        postMap.put("author_id", this.authorKey);
        postMap.put("created_at_timestamp", ServerValue.TIMESTAMP);

        return postMap;
    }

    public String getNewsFeedKey() {
        return newsFeedKey;
    }

    public void setNewsFeedKey(String newsFeedKey) {
        this.newsFeedKey = newsFeedKey;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public void setAuthorKey(String authorKey) {
        this.authorKey = authorKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public Long getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(Long totalComments) {
        this.totalComments = totalComments;
    }

    public Boolean getFlagged() {
        return isFlagged;
    }

    public void setFlagged(Boolean flagged) {
        isFlagged = flagged;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public User getAuthorUser() {
        return authorUser;
    }

    public void setAuthorUser(User authorUser) {
        this.authorUser = authorUser;
    }

    public Boolean getLiked() {
        return isLiked;
    }

    public void setLiked(Boolean liked) {
        isLiked = liked;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor.
        dest.writeString(newsFeedKey);
        dest.writeString(authorKey);
        dest.writeString(content);
        dest.writeValue(totalLikes);
        dest.writeValue(totalComments);
        dest.writeValue(isFlagged);
        dest.writeValue(timestamp);
        dest.writeValue(isLiked);
        dest.writeParcelable(authorUser, flags);
        dest.writeParcelable(imageUri, flags);
        dest.writeValue(orientation);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<NewsFeedPosts> CREATOR = new Parcelable.Creator<NewsFeedPosts>() {
        @Override
        public NewsFeedPosts createFromParcel(Parcel in) {
            return new NewsFeedPosts(in);
        }

        @Override
        public NewsFeedPosts[] newArray(int size) {
            return new NewsFeedPosts[size];
        }
    };
}
