/*
 * Models one feedback question for an event together with the answer a user gives to it. Firebase
 * Realtime Database maps the question text, type and category through the property names
 * "question", "type" and "header". The DataSnapshot constructor builds a question from a stored
 * node and uses the node's key as its id. The rating and comment are filled in through setters,
 * and toFeedbackResultsMap turns them into the map written back as a result. The object also
 * travels between Android components as a Parcelable, whose write and read steps must keep the
 * same field order.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventFeedbackQuestion implements Parcelable {

    private static final String TAG = "EventFeedbackQuestion";

    public static final String QUESTION = "question";
    public static final String TYPE = "type";
    public static final String CATEGORY = "header";
    /**
     * Values the type field is compared with to tell a rating question from a comment question.
     */
    public static final String TYPE_RATING  = "rating";
    public static final String TYPE_COMMENT = "comment";

    private String feedbackQuestionId;
    private String question;
    private String type;
    private Integer rating;
    private String comment;
    /**
     * Plain boolean, so it defaults to false, while rating and comment stay null until set.
     */
    private boolean isAnswered;
    private String category;

    public EventFeedbackQuestion(){

    }

    public EventFeedbackQuestion(String feedbackQuestionId, String question, String type, Integer rating, String comment, boolean isAnswered, String category) {
        this.feedbackQuestionId = feedbackQuestionId;
        this.question = question;
        this.type = type;
        this.rating = rating;
        this.comment = comment;
        this.isAnswered = isAnswered;
        this.category = category;
    }

    /**
     * Takes the node key as the id, then lets Firebase deserialize the same node into a temporary
     * instance and copies only question, type and category from it; rating, comment and isAnswered
     * keep their defaults of null, null and false, so the answer has to be set afterwards.
     */
    public EventFeedbackQuestion(DataSnapshot dataSnapshot){
        this.feedbackQuestionId = dataSnapshot.getKey();
        EventFeedbackQuestion eventFeedbackQuestion = dataSnapshot.getValue(EventFeedbackQuestion.class);
        this.question = eventFeedbackQuestion.getQuestion();
        this.type = eventFeedbackQuestion.getType();
        // A missing "header" value becomes an empty string, so getCategory on an object built here
        // never returns null.
        if(eventFeedbackQuestion.getCategory() != null){
            this.category = eventFeedbackQuestion.getCategory();
        }else{
            this.category = "";
        }
    }

    @Exclude
    public Map<String, Object> toFeedbackResultsMap() {
        HashMap<String, Object> question = new HashMap<>();
        question.put("comment", comment);
        question.put("rating", rating);
        // ServerValue.TIMESTAMP is a placeholder the database replaces with its own time when the
        // map is written, so the stored time does not depend on the device clock.
        question.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return question;
    }

    public String getFeedbackQuestionId(){
        return this.feedbackQuestionId;
    }
    public void setFeedbackQuestionId(String feedbackQuestionId){
        this.feedbackQuestionId = feedbackQuestionId;
    }

    @PropertyName(QUESTION)
    public String getQuestion(){
        return this.question;
    }
    @PropertyName(QUESTION)
    public void setQuestion(String question){
        this.question = question;
    }

    @PropertyName(TYPE)
    public String getType(){
        return this.type;
    }
    @PropertyName(TYPE)
    public void setType(String type){
        this.type = type;
    }

    public Integer getRating() {
        return rating;
    }
    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isAnswered() {
        return isAnswered;
    }
    public void setAnswered(boolean answered) {
        isAnswered = answered;
    }

    @PropertyName(CATEGORY)
    public String getCategory() {
        return category;
    }
    @PropertyName(CATEGORY)
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return "EventFeedbackQuestion{" +
                "feedbackQuestionId='" + feedbackQuestionId + '\'' +
                ", question='" + question + '\'' +
                ", type='" + type + '\'' +
                ", rating=" + rating +
                ", comment='" + comment + '\'' +
                ", isAnswered=" + isAnswered +
                ", category='" + category + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; rating goes through writeValue
     * so a null rating survives, and isAnswered is packed as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.feedbackQuestionId);
        dest.writeString(this.question);
        dest.writeString(this.type);
        dest.writeValue(this.rating);
        dest.writeString(this.comment);
        dest.writeByte(this.isAnswered ? (byte) 1 : (byte) 0);
        dest.writeString(this.category);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them; any byte other than 0 counts as
     * answered.
     */
    protected EventFeedbackQuestion(Parcel in) {
        this.feedbackQuestionId = in.readString();
        this.question = in.readString();
        this.type = in.readString();
        this.rating = (Integer) in.readValue(Integer.class.getClassLoader());
        this.comment = in.readString();
        this.isAnswered = in.readByte() != 0;
        this.category = in.readString();
    }

    public static final Creator<EventFeedbackQuestion> CREATOR = new Creator<EventFeedbackQuestion>() {
        @Override
        public EventFeedbackQuestion createFromParcel(Parcel source) {
            return new EventFeedbackQuestion(source);
        }

        @Override
        public EventFeedbackQuestion[] newArray(int size) {
            return new EventFeedbackQuestion[size];
        }
    };
}
