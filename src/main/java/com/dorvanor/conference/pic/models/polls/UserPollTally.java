/*
 * Records, for one poll key, a map from each child key of a snapshot to that child's Boolean
 * value. Both fields are parceled so the record can pass between Android components.
 */
package com.dorvanor.conference.pic.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class UserPollTally implements Parcelable {

    public UserPollTally() {
    }

    private String pollKey = "";
    private HashMap<String, Boolean> pollAnswersMap = new HashMap<>();

    public UserPollTally(DataSnapshot pollData) {

        this.pollKey = pollData.getKey();

        // Each child becomes one map entry. Snapshot children have distinct keys, so no entry
        // overwrites another, and a non-Boolean value throws a ClassCastException.
        for (DataSnapshot singlePollByUserEntry : pollData.getChildren()) {
            this.pollAnswersMap.put(singlePollByUserEntry.getKey(), (Boolean) singlePollByUserEntry.getValue());
        }
    }

    public String getPollKey() {
        return pollKey;
    }

    public void setPollKey(String pollKey) {
        this.pollKey = pollKey;
    }

    public HashMap<String, Boolean> getPollAnswersMap() {
        return pollAnswersMap;
    }

    public void setPollAnswersMap(HashMap<String, Boolean> pollAnswersMap) {
        this.pollAnswersMap = pollAnswersMap;
    }

    protected UserPollTally(Parcel in) {
        pollKey = in.readString();
        // Must mirror the order in writeToParcel. The map travels through Java serialization and
        // comes back as a HashMap through the unchecked cast.
        pollAnswersMap = (HashMap<String, Boolean>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollKey);
        dest.writeSerializable(pollAnswersMap);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserPollTally> CREATOR = new Parcelable.Creator<UserPollTally>() {
        @Override
        public UserPollTally createFromParcel(Parcel in) {
            return new UserPollTally(in);
        }

        @Override
        public UserPollTally[] newArray(int size) {
            return new UserPollTally[size];
        }
    };
}
