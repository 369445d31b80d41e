/*
 * Holds one answer option of a poll, built from a database snapshot or from a Parcel, and written
 * back to a Parcel so it can pass between Android components. The snapshot constructor fills the
 * key, text and vote count, while the chosen flag is set only through its setter. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.dorvanor.conference.pic.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

/**
 * A single answer option of a poll:
 * 1) Answer on the question as an option to be picked
 * 2) Total votes cast on that answer.
 */
public class PollAnswers implements Parcelable {

    private String pollAnswerKey = "";
    private String pollAnswerValue = "";
    private Long pollTotalAnswers = 0L;
    /**
     * Not read from the snapshot, so it stays false until setChosenAnswer is called.
     */
    private Boolean isChosenAnswer = false;

    public PollAnswers() {
    }

    /**
     * The snapshot's own key becomes the answer key. Child keys are trimmed and lower-cased before
     * matching, so " Name " and "NAME" both reach the name case, and unknown children are ignored.
     * A missing child leaves its field at the default, while a value of another type throws a
     * ClassCastException.
     */
    public PollAnswers(DataSnapshot pollAnswerKey) {
        this.pollAnswerKey = pollAnswerKey.getKey();

        for (DataSnapshot entry : pollAnswerKey.getChildren()) {
            if (entry.getKey() != null) {
                switch (entry.getKey().trim().toLowerCase()) {
                    case "name": {
                        this.pollAnswerValue = (String) entry.getValue();
                        break;
                    }
                    case "total_answers": {
                        // Firebase delivers whole numbers as Long, so a stored 12 casts directly;
                        // a null value sets the count to null instead of 0.
                        this.pollTotalAnswers = (Long) entry.getValue();
                        break;
                    }
                }
            }
        }
    }


    public String getPollAnswerKey() {
        return pollAnswerKey;
    }

    public void setPollAnswerKey(String pollAnswerKey) {
        this.pollAnswerKey = pollAnswerKey;
    }

    public String getPollAnswerValue() {
        return pollAnswerValue;
    }

    public void setPollAnswerValue(String pollAnswerValue) {
        this.pollAnswerValue = pollAnswerValue;
    }

    public Long getPollTotalAnswers() {
        return pollTotalAnswers;
    }

    public void setPollTotalAnswers(Long pollTotalAnswers) {
        this.pollTotalAnswers = pollTotalAnswers;
    }

    public Boolean getChosenAnswer() {
        return isChosenAnswer;
    }

    public void setChosenAnswer(Boolean chosenAnswer) {
        isChosenAnswer = chosenAnswer;
    }

    protected PollAnswers(Parcel in) {
        pollAnswerKey = in.readString();
        pollAnswerValue = in.readString();
        // Read in the order writeToParcel writes. The boxed fields use readValue, so a null
        // written by writeValue comes back as null.
        pollTotalAnswers = (Long) in.readValue(Long.class.getClassLoader());
        isChosenAnswer = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<PollAnswers> CREATOR = new Creator<PollAnswers>() {
        @Override
        public PollAnswers createFromParcel(Parcel in) {
            return new PollAnswers(in);
        }

        @Override
        public PollAnswers[] newArray(int size) {
            return new PollAnswers[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollAnswerKey);
        dest.writeString(pollAnswerValue);
        dest.writeValue(pollTotalAnswers);
        dest.writeValue(isChosenAnswer);
    }

    @Override
    public String toString() {
        return "PollAnswers{" +
                "pollAnswerKey='" + pollAnswerKey + '\'' +
                ", pollAnswerValue='" + pollAnswerValue + '\'' +
                ", pollTotalAnswers=" + pollTotalAnswers +
                ", isChosenAnswer=" + isChosenAnswer +
                '}';
    }
}
