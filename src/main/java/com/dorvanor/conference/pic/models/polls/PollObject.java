/*
 * Models a poll parsed from a database snapshot, with its question, answer options, vote total and
 * whether votes may be changed, and carries it between Android components as a Parcelable. Each
 * child under the options node is handed to PollAnswers to build one option. The user's tally and
 * the answered flag are never read from the snapshot, so callers attach them through the setters.
 * Parceling writes and reads the seven fields in one fixed order, with the options as a typed list
 * and the tally as a nested Parcelable.
 */
package com.dorvanor.conference.pic.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll made of:
 * 1) Question
 * 2) Total votes cast on the poll.
 * 3) Answers on the question as options to be picked
 */
public class PollObject implements Parcelable {

    private String pollObjectKey = "";
    private String pollObjectQuestion = "";
    private List<PollAnswers> pollAnswersList = new ArrayList<>();
    /**
     * Stays null after either non-Parcel constructor until setUserPollTallyList is called;
     * writeParcelable and readParcelable carry that null through.
     */
    private UserPollTally userPollTallyList;
    private Boolean isPollAnswered = false;
    private Long pollTotalAnswers = 0L;
    private Boolean isAnswerEditable = false;


    public PollObject() {
    }

    /**
     * Child keys are trimmed and lower-cased before matching, so "Question" still matches.
     * Unrecognised children are skipped, and a missing child keeps its field default.
     */
    public PollObject(DataSnapshot pollKey) {

        this.pollObjectKey = pollKey.getKey();

        for (DataSnapshot entry : pollKey.getChildren()) {
            if (entry.getKey() != null) {
                switch (entry.getKey().trim().toLowerCase()) {
                    case "question": {
                        this.pollObjectQuestion = (String) entry.getValue();
                        break;
                    }
                    case "options": {
                        // Options are appended in the order the snapshot yields its children, so a
                        // node with children a and b gives a two-entry list. Each child's key
                        // becomes that option's key.
                        for (DataSnapshot pollAnswers : entry.getChildren()) {
                            this.pollAnswersList.add(new PollAnswers(pollAnswers));
                        }
                        break;
                    }
                    case "total_answers": {
                        this.pollTotalAnswers = (Long) entry.getValue();
                        break;
                    }
                    case "allows_change_vote": {
                        // A non-Boolean value throws a ClassCastException, and a null value sets
                        // the flag to null rather than false.
                        this.isAnswerEditable = (Boolean) entry.getValue();
                        break;
                    }
                }
            }
        }
    }

    public UserPollTally getUserPollTallyList() {
        return userPollTallyList;
    }

    public void setUserPollTallyList(UserPollTally userPollTallyList) {
        this.userPollTallyList = userPollTallyList;
    }

    public String getPollObjectKey() {
        return pollObjectKey;
    }

    public void setPollObjectKey(String pollObjectKey) {
        this.pollObjectKey = pollObjectKey;
    }

    public String getPollObjectQuestion() {
        return pollObjectQuestion;
    }

    public void setPollObjectQuestion(String pollObjectQuestion) {
        this.pollObjectQuestion = pollObjectQuestion;
    }

    public List<PollAnswers> getPollAnswersList() {
        return pollAnswersList;
    }

    public void setPollAnswersList(List<PollAnswers> pollAnswersList) {
        this.pollAnswersList = pollAnswersList;
    }

    public Boolean getPollAnswered() {
        return isPollAnswered;
    }

    public void setPollAnswered(Boolean pollAnswered) {
        isPollAnswered = pollAnswered;
    }

    public Long getPollTotalAnswers() {
        return pollTotalAnswers;
    }

    public void setPollTotalAnswers(Long pollTotalAnswers) {
        this.pollTotalAnswers = pollTotalAnswers;
    }

    public Boolean getAnswerEditable() {
        return isAnswerEditable;
    }

    public void setAnswerEditable(Boolean answerEditable) {
        isAnswerEditable = answerEditable;
    }

    protected PollObject(Parcel in) {
        pollObjectKey = in.readString();
        pollObjectQuestion = in.readString();
        // Pairs with writeTypedList and rebuilds each option through PollAnswers.CREATOR, keeping
        // the list order.
        pollAnswersList = in.createTypedArrayList(PollAnswers.CREATOR);
        // Passes UserPollTally's class loader so its CREATOR can be found; a null written earlier
        // reads back as null.
        userPollTallyList = in.readParcelable(UserPollTally.class.getClassLoader());
        isPollAnswered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        pollTotalAnswers = (Long) in.readValue(Long.class.getClassLoader());
        isAnswerEditable = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<PollObject> CREATOR = new Creator<PollObject>() {
        @Override
        public PollObject createFromParcel(Parcel in) {
            return new PollObject(in);
        }

        @Override
        public PollObject[] newArray(int size) {
            return new PollObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollObjectKey);
        dest.writeString(pollObjectQuestion);
        dest.writeTypedList(pollAnswersList);
        dest.writeParcelable(userPollTallyList, flags);
        dest.writeValue(isPollAnswered);
        dest.writeValue(pollTotalAnswers);
        dest.writeValue(isAnswerEditable);
    }

    @Override
    public String toString() {
        return "PollObject{" +
                "pollObjectKey='" + pollObjectKey + '\'' +
                ", pollObjectQuestion='" + pollObjectQuestion + '\'' +
                ", pollAnswersList=" + pollAnswersList +
                ", userPollTallyList=" + userPollTallyList +
                ", isPollAnswered=" + isPollAnswered +
                ", pollTotalAnswers=" + pollTotalAnswers +
                ", isAnswerEditable=" + isAnswerEditable +
                '}';
    }
}
