/*
 * Represents a comment on a news feed post. It is read from a database snapshot whose children
 * hold the text, author key and timestamp, turned into a map when a new comment is written, and
 * passed between Android components as a Parcelable. Fields that are missing from the snapshot, or
 * have an unexpected type, keep their defaults of empty strings and 0. The author's User is filled
 * in only through its setter.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.dorvanor.conference.pic.ConferenceApplication;

import java.util.HashMap;
import java.util.Map;

public class NewsFeedComments implements Parcelable {

    /*Static Values*/
    private static final String COMMENT_CONTENT = "comment";
    /**
     * Child key names shared by both snapshot constructors and toMapComment, so reading and
     * writing use the same layout.
     */
    private static final String COMMENT_TIMESTAMP = "timestamp";
    private static final String COMMENT_AUTHOR_KEY = "comment_by";

    //Comment Details
    private String newsFeedPostKey = "";
    private String commentKey = "";
    private String commentAuthorKey = "";
    /**
     * Stays 0 until a snapshot supplies a Long, or, in the one-argument constructor, a Double.
     */
    private Long commentTimestamp = 0L;
    private String comment = "";

    //Comment Author Details
    private User commentAuthorUser;


    public NewsFeedComments() {
    }

    /**
     * Fills the comment from the snapshot but leaves the post key empty. Children other than the
     * three known keys are ignored.
     */
    public NewsFeedComments(DataSnapshot dataSnapshot) {

        this.commentKey = dataSnapshot.getKey();
        for (DataSnapshot post : dataSnapshot.getChildren()) {
            switch (post.getKey()) {
                case COMMENT_AUTHOR_KEY:
                    //If the object is in string format
                    if (post.getValue() instanceof String) {
                        this.commentAuthorKey = (String) post.getValue();
                    }
                    break;
                case COMMENT_TIMESTAMP:
                    //If the object is in Long Format
                    if (post.getValue() instanceof Long) {
                        this.commentTimestamp = (Long) post.getValue();
                    } else if (post.getValue() instanceof Double) {
                        // A Double timestamp is truncated toward zero, so 12.9 becomes 12.
                        this.commentTimestamp = ((Double) post.getValue()).longValue();
                    }
                    break;
                case COMMENT_CONTENT:
                    //If Comment is in string then add
                    if (post.getValue() instanceof String) {
                        this.comment = (String) post.getValue();
                    }
                    break;

            }
        }
    }

    /**
     * Works like the one-argument constructor but also records the owning post key. It accepts the
     * timestamp only as a Long, so a Double value leaves it at 0.
     */
    public NewsFeedComments(DataSnapshot dataSnapshot, String newsFeedKey) {

        this.newsFeedPostKey = newsFeedKey;
        this.commentKey = dataSnapshot.getKey();
        for (DataSnapshot post : dataSnapshot.getChildren()) {
            switch (post.getKey()) {
                case COMMENT_AUTHOR_KEY:
                    //If the object is in string format
                    if (post.getValue() instanceof String) {
                        this.commentAuthorKey = (String) post.getValue();
                    }
                    break;
                case COMMENT_TIMESTAMP:
                    //If the object is in Long Format
                    if (post.getValue() instanceof Long) {
                        this.commentTimestamp = (Long) post.getValue();
                    }
                    break;
                case COMMENT_CONTENT:
                    //If Comment is in string then add
                    if (post.getValue() instanceof String) {
                        this.comment = (String) post.getValue();
                    }
                    break;

            }
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; both sides must change together.
     */
    protected NewsFeedComments(Parcel in) {
        newsFeedPostKey = in.readString();
        commentKey = in.readString();
        commentAuthorKey = in.readString();
        commentTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        comment = in.readString();
        commentAuthorUser = in.readParcelable(User.class.getClassLoader());
    }

    @Exclude
    public Map<String, Object> toMapComment() {
        HashMap<String, Object> commentMap = new HashMap<>();
        commentMap.put(COMMENT_CONTENT, this.comment);
        commentMap.put(COMMENT_AUTHOR_KEY, ConferenceApplication.getInstance().getFirebaseUser().getUid());
        commentMap.put(COMMENT_TIMESTAMP, ServerValue.TIMESTAMP);

        return commentMap;
    }

    public String getNewsFeedPostKey() {
        return newsFeedPostKey;
    }

    public void setNewsFeedPostKey(String newsFeedPostKey) {
        this.newsFeedPostKey = newsFeedPostKey;
    }

    public String getCommentKey() {
        return commentKey;
    }

    public void setCommentKey(String commentKey) {
        this.commentKey = commentKey;
    }

    public String getCommentAuthorKey() {
        return commentAuthorKey;
    }

    public void setCommentAuthorKey(String commentAuthorKey) {
        this.commentAuthorKey = commentAuthorKey;
    }

    public Long getCommentTimestamp() {
        return commentTimestamp;
    }

    public void setCommentTimestamp(Long commentTimestamp) {
        this.commentTimestamp = commentTimestamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getCommentAuthorUser() {
        return commentAuthorUser;
    }

    public void setCommentAuthorUser(User commentAuthorUser) {
        this.commentAuthorUser = commentAuthorUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor.
        dest.writeString(newsFeedPostKey);
        dest.writeString(commentKey);
        dest.writeString(commentAuthorKey);
        dest.writeValue(commentTimestamp);
        dest.writeString(comment);
        dest.writeParcelable(commentAuthorUser, flags);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<NewsFeedComments> CREATOR = new Parcelable.Creator<NewsFeedComments>() {
        @Override
        public NewsFeedComments createFromParcel(Parcel in) {
            return new NewsFeedComments(in);
        }

        @Override
        public NewsFeedComments[] newArray(int size) {
            return new NewsFeedComments[size];
        }
    };
}
