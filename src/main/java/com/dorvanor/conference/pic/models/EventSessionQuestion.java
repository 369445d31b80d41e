/*
 * Models a question asked in a session, mapped to and from the Firebase Realtime Database through
 * @PropertyName and passed between Android components as a Parcelable. The public key constants
 * are shared by those annotations and by toMapPost, so a stored name and a posted name cannot
 * drift apart. questionId, isLiked and author have no key constant and are filled through setters.
 * toMapPost leaves them, and totalLikes, out of the write.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventSessionQuestion implements Parcelable {

    public static final String ASKED_BY = "asked_by";
    public static final String QUESTION = "question";
    public static final String CREATED_AT_TIMESTAMP = "created_at_timestamp";
    public static final String TOTAL_LIKES = "total_likes";
    private String questionId;
    private String askedBy;
    private String question;
    private Long createdAtTimestamp;
    /**
     * Primitive int, so a question read without total_likes holds 0 likes rather than null.
     */
    private int totalLikes;
    private boolean isLiked;

    private User author;

    @Exclude
    public Map<String, Object> toMapPost() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(ASKED_BY, askedBy);
        result.put(QUESTION, question);
        result.put(CREATED_AT_TIMESTAMP, ServerValue.TIMESTAMP);

        return result;
    }

    /**
     * The database mapper calls this no-argument constructor before applying the annotated
     * setters.
     */
    public EventSessionQuestion() {
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    @PropertyName(ASKED_BY)
    public String getAskedBy() {
        return askedBy;
    }

    @PropertyName(ASKED_BY)
    public void setAskedBy(String askedBy) {
        this.askedBy = askedBy;
    }

    @PropertyName(QUESTION)
    public String getQuestion() {
        return question;
    }

    @PropertyName(QUESTION)
    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName(CREATED_AT_TIMESTAMP)
    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    @PropertyName(CREATED_AT_TIMESTAMP)
    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    @PropertyName(TOTAL_LIKES)
    public int getTotalLikes() {
        return totalLikes;
    }

    @PropertyName(TOTAL_LIKES)
    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    @Override
    public String toString() {
        return "EventSessionQuestion{" +
                "questionId='" + questionId + '\'' +
                ", askedBy='" + askedBy + '\'' +
                ", question='" + question + '\'' +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", totalLikes=" + totalLikes +
                ", isLiked=" + isLiked +
                ", author=" + author +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.questionId);
        dest.writeString(this.askedBy);
        dest.writeString(this.question);
        dest.writeValue(this.createdAtTimestamp);
        dest.writeInt(this.totalLikes);
        dest.writeByte(this.isLiked ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.author, flags);
    }

    /**
     * Reads in the same order writeToParcel wrote: three strings, the nullable timestamp through
     * readValue, the int, the byte, then the author using User's class loader.
     */
    protected EventSessionQuestion(Parcel in) {
        this.questionId = in.readString();
        this.askedBy = in.readString();
        this.question = in.readString();
        this.createdAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.totalLikes = in.readInt();
        this.isLiked = in.readByte() != 0;
        this.author = in.readParcelable(User.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventSessionQuestion> CREATOR = new Parcelable.Creator<EventSessionQuestion>() {
        @Override
        public EventSessionQuestion createFromParcel(Parcel source) {
            return new EventSessionQuestion(source);
        }

        @Override
        public EventSessionQuestion[] newArray(int size) {
            return new EventSessionQuestion[size];
        }
    };
}
