/*
 * Holds a speaker's profile, rating totals and the sessions they are linked to, and moves it
 * between Android components as a Parcelable. A speaker is built empty, read back from a Parcel,
 * or filled from a Firebase DataSnapshot whose child keys decide which field each value sets. The
 * Parcel constructor and writeToParcel share one field order, so the two must change together.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class Speaker implements Parcelable {

    private User speakerUserObject;
    /**
     * These defaults stay in place when a snapshot lacks the matching child or has a value of an
     * unexpected type; sessionIdList has no default and stays null unless a "session_ids" child
     * exists.
     */
    private Double averageRating = 0.0;
    private Long totalReviews = 0L;
    private String speakerKey = "";
    private String biography = "";
    private HashMap<String,Boolean> sessionIdList;

    public Speaker(){
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field onto the wrong value.
     */
    protected Speaker(Parcel in) {
        speakerUserObject = in.readParcelable(User.class.getClassLoader());
        // readValue is used because the field is boxed, so a null written by writeValue comes back
        // as null rather than a number.
        averageRating = (Double) in.readValue(Double.class.getClassLoader());
        totalReviews = (Long) in.readValue(Long.class.getClassLoader());
        speakerKey = in.readString();
        biography = in.readString();
        sessionIdList = (HashMap<String, Boolean>) in.readSerializable();
    }

    public static final Creator<Speaker> CREATOR = new Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel in) {
            return new Speaker(in);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };

    public User getSpeakerUserObject() {
        return speakerUserObject;
    }

    public void setSpeakerUserObject(User speakerUserObject) {
        this.speakerUserObject = speakerUserObject;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public Long getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(Long totalReviews) {
        this.totalReviews = totalReviews;
    }

    public String getSpeakerKey() {
        return speakerKey;
    }

    public void setSpeakerKey(String speakerKey) {
        this.speakerKey = speakerKey;
    }

    public HashMap<String, Boolean> getSessionIdList() {
        return sessionIdList;
    }

    public void setSessionIdList(HashMap<String, Boolean> sessionIdList) {
        this.sessionIdList = sessionIdList;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    @Override
    public String toString() {
        return "Speaker{" +
                "speakerUserObject=" + speakerUserObject +
                ", averageRating=" + averageRating +
                ", totalReviews=" + totalReviews +
                ", speakerKey='" + speakerKey + '\'' +
                ", biography='" + biography + '\'' +
                ", sessionIdList=" + sessionIdList +
                '}';
    }

    public Speaker(DataSnapshot dataSnapshot){
        //Initialise this speaker
        Speaker speaker = this;
        // The snapshot's own key, not any child, becomes the speaker key.
        speaker.setSpeakerKey(dataSnapshot.getKey());
        for(DataSnapshot data:dataSnapshot.getChildren()){
            switch (data.getKey()){
                case "average_rating":
                    // A whole-number rating can arrive as a Long, so stored 4 becomes 4.0; any
                    // other type keeps 0.0.
                    if(data.getValue() instanceof Double){
                        speaker.setAverageRating((Double) data.getValue());
                    }
                    else if(data.getValue() instanceof Long){
                        speaker.setAverageRating(((Long) data.getValue()).doubleValue());
                    }
                    break;
                case "ratings_count":
                    // Only a Long is accepted; any other value keeps the count at 0.
                    if(data.getValue() instanceof  Long){
                        speaker.setTotalReviews((Long) data.getValue());
                    }
                    break;
                case "session_ids":
                    if(data.getValue()!=null){
                        // Each child's key is mapped to its value cast to Boolean, so the map
                        // mirrors the stored id set.
                        speaker.setSessionIdList(new HashMap<String, Boolean>());
                        for(DataSnapshot data1:data.getChildren()){
                            speaker.getSessionIdList().put(data1.getKey(), ((Boolean) data1.getValue()));
                        }
                    }
                    else{
                        // A null value still yields an empty map, so callers get a map rather than
                        // null once this key is present.
                        speaker.setSessionIdList(new HashMap<String, Boolean>());
                    }
                    break;
                case "biography":
                    if(data.getValue() instanceof String){
                        speaker.setBiography((String) data.getValue());
                    }
                    else{
                        // A non-string biography is reset to an empty string instead of kept.
                        speaker.setBiography("");
                    }
                    break;
                // Unknown keys are ignored; nothing here sets speakerUserObject, so it stays null
                // for snapshot-built speakers.
                default:
                    break;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The User object is written as a nested Parcelable, read back with User's class loader.
        dest.writeParcelable(speakerUserObject, flags);
        dest.writeValue(averageRating);
        dest.writeValue(totalReviews);
        dest.writeString(speakerKey);
        dest.writeString(biography);
        dest.writeSerializable(sessionIdList);
    }
}
