/*
 * Describes one schedule track as both a Firebase database object and a Parcelable. Firebase maps
 * only name and color_code, through PropertyName on each getter and setter pair. trackId and
 * isChecked carry Exclude, so the database neither fills nor writes them, and trackId must be set
 * afterwards with setTrackId. Unlike the database, the parcel keeps all four fields, so a track
 * passed between screens keeps its id and filter state.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

/**
 * A schedule track of the event, read from event-tracks/{eventId}/{trackId}. The id is the child
 * key; checked is the filter state of the schedule screen.
 */
public class Track implements Parcelable {

    /**
     * Database keys shared by the getter and setter annotations, so both map the same child.
     */
    public static final String TRACK_NAME = "name";
    public static final String TRACK_COLOR_CODE = "color_code";

    private String trackId;
    private String name;
    private String colorCode;
    private boolean isChecked;

    public Track() {
    }

    @Exclude
    public String getTrackId() {
        return trackId;
    }

    @Exclude
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    @PropertyName(TRACK_NAME)
    public String getName() {
        return name;
    }

    @PropertyName(TRACK_NAME)
    public void setName(String name) {
        this.name = name;
    }

    /**
     * A colour Color.parseColor accepts, e.g. "#FF93298E"; null when the track has none.
     */
    @PropertyName(TRACK_COLOR_CODE)
    public String getColorCode() {
        return colorCode;
    }

    @PropertyName(TRACK_COLOR_CODE)
    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    @Exclude
    public boolean isChecked() {
        return isChecked;
    }

    @Exclude
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.trackId);
        dest.writeString(this.name);
        dest.writeString(this.colorCode);
        // The boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected Track(Parcel in) {
        this.trackId = in.readString();
        this.name = in.readString();
        this.colorCode = in.readString();
        this.isChecked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
