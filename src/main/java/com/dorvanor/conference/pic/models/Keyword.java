/*
 * A selectable topic label with an optional id and a checked flag, passed between Android
 * components as a Parcelable. retrieveTopicsFromSchedules builds the list of distinct topic names
 * found across sessions, each one starting unchecked.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Keyword implements Parcelable {
    private String keywordId;
    private String name;
    private boolean isChecked;

    public Keyword() {
    }

    /**
     * Name-only keywords keep keywordId null. The schedule-derived topics are created this way.
     */
    public Keyword(String name) {
        this.name = name;
        this.isChecked = false;
    }

    public Keyword(String keywordId, String name) {
        this.keywordId = keywordId;
        this.name = name;
        this.isChecked = false;
    }

    public String getKeywordId() {
        return keywordId;
    }

    public void setKeywordId(String keywordId) {
        this.keywordId = keywordId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public String toString() {
        return "Keyword{" +
                "keywordId='" + keywordId + '\'' +
                ", name='" + name + '\'' +
                ", isChecked=" + isChecked +
                '}';
    }

    /**
     * Walks the sessions and their keyword lists in order and keeps the first occurrence of each
     * exact name. For example, sessions with [AI, Cloud] and [Cloud, IoT] give AI, Cloud, IoT.
     * Matching is case-sensitive, so AI and ai both appear. Sessions with a null keyword list are
     * skipped, but the list argument itself must be non-null.
     */
    public static ArrayList<Keyword> retrieveTopicsFromSchedules(ArrayList<Session> sessionArrayList) {
        ArrayList<Keyword> keywordsAll = new ArrayList<>();
        // Keyword has no equals(), so duplicates are tracked by name
        Set<String> addedNames = new HashSet<>();

        for (Session session : sessionArrayList) {
            if (session.getKeywords() == null) continue;

            for (String keywordName : session.getKeywords()) {
                Keyword keyword = new Keyword(keywordName);

                // Set.add returns false for a name already seen, which is what drops the
                // duplicate.
                if (addedNames.add(keywordName)) {
                    keywordsAll.add(keyword);
                }
            }
        }

        return keywordsAll;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.keywordId);
        dest.writeString(this.name);
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
    }

    protected Keyword(Parcel in) {
        this.keywordId = in.readString();
        this.name = in.readString();
        this.isChecked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Keyword> CREATOR = new Parcelable.Creator<Keyword>() {
        @Override
        public Keyword createFromParcel(Parcel source) {
            return new Keyword(source);
        }

        @Override
        public Keyword[] newArray(int size) {
            return new Keyword[size];
        }
    };
}
