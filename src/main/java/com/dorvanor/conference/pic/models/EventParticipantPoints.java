/*
 * Models one points entry a participant earned at an event: an amount, a description, a creation
 * time and a day number. The DataSnapshot constructor reads the first three from a database node
 * and takes the participant key from the caller. dayNumber is never read from the node and must be
 * set through setDayNumber. retrieveSessionFromSpecificDay then filters a list of entries by that
 * day number. The class is Parcelable so entries can move between Android components.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class EventParticipantPoints implements Parcelable {

    /**
     * Child keys are compared after lowercasing and trimming, so these constants must stay
     * lowercase to match anything.
     */
    private static final String CREATED_AT_TIMESTAMP = "created_at_timestamp";
    private static final String DESCRIPTION = "description";
    private static final String VALUE = "value";

    private String participantKey;
    private String key;
    private Long createdAtTimestamp;
    private String description;
    private Long value;
    /**
     * Not filled by the snapshot constructor; stays null until setDayNumber is called, and entries
     * left null are dropped by retrieveSessionFromSpecificDay.
     */
    private Integer dayNumber;

    public EventParticipantPoints(){

    }

    /**
     * Uses the node key as this entry's key and scans its children, skipping any child whose key
     * is null. Keys are lowercased and trimmed, so "Value" or " description" still match. Each
     * value is kept only with the expected type: timestamp and amount only as Long, which is how
     * Firebase returns whole numbers, so a fractional amount leaves value null.
     */
    public EventParticipantPoints(DataSnapshot dataSnapshot, String participantKey){
        this.participantKey = participantKey;
        this.key = dataSnapshot.getKey();
        for(DataSnapshot snapshot : dataSnapshot.getChildren()){
            if(snapshot.getKey() == null) continue;
            switch(snapshot.getKey().toLowerCase().trim()){
                case CREATED_AT_TIMESTAMP:
                    if(snapshot.getValue() instanceof Long) {
                        this.createdAtTimestamp = (Long) snapshot.getValue();
                    }
                    break;
                case DESCRIPTION:
                    if(snapshot.getValue() instanceof String) {
                        this.description = (String) snapshot.getValue();
                    }
                    break;
                case VALUE:
                    if (snapshot.getValue() instanceof Long) {
                        this.value = (Long) snapshot.getValue();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }
    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public Long getValue() {
        return value;
    }
    public void setValue(Long value) {
        this.value = value;
    }

    public String getParticipantKey() {
        return participantKey;
    }
    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public Integer getDayNumber(){
        return dayNumber;
    }
    public void setDayNumber(Integer dayNumber){
        this.dayNumber = dayNumber;
    }

    /**
     * Builds a new list of every entry whose dayNumber is at most the given day; with entries for
     * days 1, 2 and 3 and dayNumber 2, days 1 and 2 are kept in input order. Entries without a day
     * are logged and dropped, an empty input gives an empty list, and the input list is left
     * unchanged.
     */
    public static ArrayList<EventParticipantPoints> retrieveSessionFromSpecificDay(List<EventParticipantPoints> epp, int dayNumber){
        ArrayList<EventParticipantPoints> eventSessionArrayList = new ArrayList<>();

        for(EventParticipantPoints points : epp){

            if(points.getDayNumber() != null) {
                if(points.getDayNumber() <= dayNumber) {
                    eventSessionArrayList.add(points);
                }
            }
            else {
                Log.e("EPP","Day is null");
            }
        }

        return eventSessionArrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; the Long and Integer fields go through
     * writeValue so null values survive.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.participantKey);
        dest.writeString(this.key);
        dest.writeValue(this.createdAtTimestamp);
        dest.writeString(this.description);
        dest.writeValue(this.value);
        dest.writeValue(this.dayNumber);
    }

    protected EventParticipantPoints(Parcel in) {
        this.participantKey = in.readString();
        this.key = in.readString();
        this.createdAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.description = in.readString();
        this.value = (Long) in.readValue(Long.class.getClassLoader());
        this.dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<EventParticipantPoints> CREATOR = new Creator<EventParticipantPoints>() {
        @Override
        public EventParticipantPoints createFromParcel(Parcel source) {
            return new EventParticipantPoints(source);
        }

        @Override
        public EventParticipantPoints[] newArray(int size) {
            return new EventParticipantPoints[size];
        }
    };

    @Override
    public String toString() {
        return "EventParticipantPoints{" +
                "participantKey='" + participantKey + '\'' +
                ", key='" + key + '\'' +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", description='" + description + '\'' +
                ", value=" + value +
                ", dayNumber=" + dayNumber +
                '}';
    }
}
