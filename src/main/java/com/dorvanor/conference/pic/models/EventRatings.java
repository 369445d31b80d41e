/*
 * Represents one rating, with an optional review, that a writer left on an item. It is read from a
 * database snapshot keyed by the writer, written back as a map, and passed between components as a
 * Parcelable. The snapshot constructor and toMapRating use the same child names, rating and
 * review. itemKey and writerKey stay outside the stored map.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventRatings implements Parcelable {

    private String writerKey;
    private String review = "", itemKey = "";
    private Long rating = 0L;

    /**
     * The snapshot's key becomes writerKey and the caller supplies itemKey, since neither is
     * stored inside the node. Child keys are trimmed before matching, so a key such as "rating "
     * still counts. Values of any other type leave rating at 0 and review empty.
     */
    public EventRatings(DataSnapshot snap, String itemKey) {
        this.writerKey = snap.getKey();
        this.itemKey = itemKey;
        for (DataSnapshot childSnap : snap.getChildren()) {
            switch (childSnap.getKey().trim()) {
                case "rating":
                    if (childSnap.getValue() instanceof Long)
                        this.rating = (Long) childSnap.getValue();
                break;

                case "review":
                    if (childSnap.getValue() instanceof String)
                        this.review = (String) childSnap.getValue();
                break;
            }
        }
    }

    @Exclude
    public Map<String, Object> toMapRating() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("rating", rating);
        result.put("review", review);
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);

        return result;
    }

    public EventRatings() {
    }

    /**
     * Field order must match writeToParcel: itemKey, writerKey, review, then rating. rating goes
     * through readValue so that a null rating survives the round trip.
     */
    protected EventRatings(Parcel in) {
        itemKey = in.readString();
        writerKey = in.readString();
        review = in.readString();
        rating = (Long) in.readValue(Long.class.getClassLoader());
    }

    public String getWriterKey() {
        return writerKey;
    }

    public void setWriterKey(String writerKey) {
        this.writerKey = writerKey;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemKey);
        dest.writeString(writerKey);
        dest.writeString(review);
        dest.writeValue(rating);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<EventRatings> CREATOR = new Parcelable.Creator<EventRatings>() {
        @Override
        public EventRatings createFromParcel(Parcel in) {
            return new EventRatings(in);
        }

        @Override
        public EventRatings[] newArray(int size) {
            return new EventRatings[size];
        }
    };
}
