/*
 * Holds one notification record from the Firebase Realtime Database. It can be filled in three
 * ways: by Firebase's own mapping through the no-argument constructor and setters, by the snapshot
 * constructor, or directly from a message and a timestamp. The snapshot constructor reads one of
 * two child layouts, chosen by a flag. The key is kept out of the mapping and comes only from the
 * snapshot key or the setter.
 */
package com.dorvanor.conference.pic.models;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ConferenceNotifications {

    /**
     * Excluded from Firebase mapping, so it is neither read from nor written as a child; it is set
     * only from the snapshot key or through the setter.
     */
    @Exclude
    private String conferenceNotificationKey;

    /**
     * The empty-string and zero defaults hold only until a constructor assigns them; the snapshot
     * constructor stores whatever getValue returns, which is null when that child is missing.
     */
    private String conferenceNotificationMessage = "";
    private Long conferenceNotificationTimestamp = 0L;

    private Boolean isPushNotif = false;
    private String fromUserId;
    private String commentId;

    public Boolean getPushNotif() {
        return isPushNotif;
    }

    public void setPushNotif(Boolean pushNotif) {
        isPushNotif = pushNotif;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    private String postId;



    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    // empty constructor for firebase
    public ConferenceNotifications() {
    }

    /**
     * A true flag reads body and send_by_timestamp; false reads description, timestamp,
     * from_user_id, comment_id and post_id. A null flag throws NullPointerException when it is
     * unboxed in the if.
     */
    public ConferenceNotifications(Boolean _newEventNotification, DataSnapshot _eventNotification) {


        if(_newEventNotification){
            //push notification
            this.conferenceNotificationKey = _eventNotification.getKey();
            this.conferenceNotificationMessage = _eventNotification.child("body").getValue(String.class);
            this.conferenceNotificationTimestamp = _eventNotification.child("send_by_timestamp").getValue(Long.class);

            // Only the presence of types/push is tested, never its value, so any push child, even
            // one holding false, sets the flag.
            if (_eventNotification.hasChild("types")){
                if(_eventNotification.child("types").hasChild("push")){
                    isPushNotif = true;
                }

            }

        }else{

            // local
            this.conferenceNotificationKey = _eventNotification.getKey();
            this.conferenceNotificationMessage = _eventNotification.child("description").getValue(String.class);
            this.conferenceNotificationTimestamp = _eventNotification.child("timestamp").getValue(Long.class);
            this.fromUserId = _eventNotification.child("from_user_id").getValue(String.class);
            if (_eventNotification.hasChild("comment_id")){
                this.commentId = _eventNotification.child("comment_id").getValue(String.class);
            }

            this.postId = _eventNotification.child("post_id").getValue(String.class);


        }


    }


    /**
     * Key, sender, post and comment stay null and isPushNotif stays false.
     */
    public ConferenceNotifications(String _message, Long _timestamp) {
        conferenceNotificationMessage = _message;
        conferenceNotificationTimestamp = _timestamp;
    }


    public String getConferenceNotificationKey() {
        return conferenceNotificationKey;
    }

    public void setConferenceNotificationKey(String conferenceNotificationKey) {
        this.conferenceNotificationKey = conferenceNotificationKey;
    }


    public String getConferenceNotificationMessage() {
        return conferenceNotificationMessage;
    }

    public void setConferenceNotificationMessage(String conferenceNotificationMessage) {
        this.conferenceNotificationMessage = conferenceNotificationMessage;
    }

    public Long getConferenceNotificationTimestamp() {
        return conferenceNotificationTimestamp;
    }

    public void setConferenceNotificationTimestamp(Long conferenceNotificationTimestamp) {
        this.conferenceNotificationTimestamp = conferenceNotificationTimestamp;
    }
}
