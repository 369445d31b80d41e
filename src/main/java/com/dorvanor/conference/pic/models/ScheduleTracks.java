/*
 * Describes a schedule track with an id, name and description, read from a database snapshot and
 * passed between Android components as a Parcelable. The private Parcel constructor reads the
 * three strings in the order writeToParcel writes them.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class ScheduleTracks implements Parcelable {

    //Tracks
    public static final String SCHEDULE_NAME = "name";
    public static final String SCHEDULE_DESCRIPTION = "description";

    private String scheduleTrackId;
    private String name;
    private String description;

    public ScheduleTracks() {
    }

    /**
     * Child keys are lowercased and trimmed, so "Name" and " name " both match. A present child
     * with a non-string value sets its field to an empty string, while an absent child leaves it
     * null. Children with null keys are skipped.
     */
    public ScheduleTracks(DataSnapshot dataSnapshot) {

        this.scheduleTrackId = dataSnapshot.getKey();
        for (DataSnapshot track : dataSnapshot.getChildren()) {
            if (track.getKey() != null) {
                switch (track.getKey().toLowerCase().trim()) {
                    case SCHEDULE_NAME:
                        if (track.getValue() instanceof String) {
                            this.name = (String) track.getValue();
                        } else {
                            this.name = "";
                        }
                        break;
                    case SCHEDULE_DESCRIPTION:
                        if (track.getValue() instanceof String) {
                            this.description = (String) track.getValue();
                        } else {
                            this.description = "";
                        }
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the private Parcel constructor.
        dest.writeString(scheduleTrackId);
        dest.writeString(name);
        dest.writeString(description);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ScheduleTracks> CREATOR = new Parcelable.Creator<ScheduleTracks>() {
        @Override
        public ScheduleTracks createFromParcel(Parcel in) {
            return new ScheduleTracks(in);
        }

        @Override
        public ScheduleTracks[] newArray(int size) {
            return new ScheduleTracks[size];
        }
    };

    private ScheduleTracks(Parcel in) {
        scheduleTrackId = in.readString();
        name = in.readString();
        description = in.readString();
    }

    public String getScheduleTrackId() {
        return scheduleTrackId;
    }

    public void setScheduleTrackId(String scheduleTrackId) {
        this.scheduleTrackId = scheduleTrackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
