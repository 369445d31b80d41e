/*
 * Holds a participant's networking settings. Six flags say which contact details are shared:
 * email, contact number, Facebook, Instagram, LinkedIn and Twitter. It also holds a participant
 * key, personal notes and a favorite mark. The DataSnapshot constructor reads the flags from a
 * database node under the "shows_" keys, and toWriteNetworking writes the same six keys back, so
 * the two form a round trip for the flags only. The key, notes and favorite mark are set through
 * setters and carried only through the Parcelable path, which writes and reads all nine fields in
 * one fixed order.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class EventNetworking implements Parcelable {

    /**
     * Database keys for the six visibility flags, used by the DataSnapshot constructor when
     * reading and by toWriteNetworking when writing, so changing one string changes both sides at
     * once.
     */
    private static final String SHOW_EMAIL = "shows_email";
    private static final String SHOW_CONTACT_NUMBER = "shows_contact_number";
    private static final String SHOW_FACEBOOK = "shows_facebook";
    private static final String SHOW_INSTAGRAM = "shows_instagram";
    private static final String SHOW_LINKED_IN = "shows_linkedin";
    private static final String SHOW_TWITTER = "shows_twitter";

    /**
     * Strings start empty and flags false, so a node missing a key still yields non-null values
     * until a setter stores null.
     */
    private String participantKey = "";
    private String userNetworkingNotes = "";
    private Boolean willShowEmail = false;
    private Boolean willShowContactNumber = false;
    private Boolean willShowFacebook = false;
    private Boolean willShowInstagram = false;
    private Boolean willShowLinkedIn = false;
    private Boolean willShowTwitter = false;

    /**
     * Favorite mark kept only in memory and in the Parcel; neither the snapshot constructor nor
     * toWriteNetworking touches it.
     */
    private Boolean userIsFavorite = false;

    public EventNetworking(){

    }

    /**
     * Reads the nine fields in the exact order writeToParcel writes them; readValue hands back
     * each Boolean as written, including null.
     */
    protected EventNetworking(Parcel in) {
        this.participantKey = in.readString();
        this.userNetworkingNotes = in.readString();
        this.willShowEmail = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowContactNumber = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowFacebook = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowInstagram = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowLinkedIn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowTwitter = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.userIsFavorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Walks each child of the node and matches its trimmed key against the six keys, so
     * "shows_email " with a trailing space still matches. A value is taken only when it is a
     * Boolean; a string "true", a number or an absent child leaves that flag false, and children
     * with any other key are skipped. participantKey, notes and the favorite mark are not read
     * here.
     */
    public EventNetworking(DataSnapshot dataSnapshot){

        for(DataSnapshot snapshot : dataSnapshot.getChildren()){
            switch(snapshot.getKey().trim()){
                case SHOW_EMAIL:
                    if(snapshot.getValue() instanceof Boolean){
                        this.willShowEmail = (Boolean) snapshot.getValue();
                    }
                    break;
                case SHOW_CONTACT_NUMBER:
                    if(snapshot.getValue() instanceof Boolean) {
                        this.willShowContactNumber = (Boolean) snapshot.getValue();
                    }
                    break;
                case SHOW_FACEBOOK:
                    if(snapshot.getValue() instanceof Boolean) {
                        this.willShowFacebook = (Boolean) snapshot.getValue();
                    }
                    break;
                case SHOW_INSTAGRAM:
                    if(snapshot.getValue() instanceof Boolean) {
                        this.willShowInstagram = (Boolean) snapshot.getValue();
                    }
                    break;
                case SHOW_LINKED_IN:
                    if(snapshot.getValue() instanceof Boolean) {
                        this.willShowLinkedIn = (Boolean) snapshot.getValue();
                    }
                    break;
                case SHOW_TWITTER:
                    if(snapshot.getValue() instanceof Boolean) {
                        this.willShowTwitter = (Boolean) snapshot.getValue();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies only the six visibility flags from the given object; participantKey and
     * userNetworkingNotes stay empty and userIsFavorite stays false. The Boolean objects are
     * shared, but Boolean cannot change, so a later setter on either object does not affect the
     * other.
     */
    public EventNetworking(EventNetworking networking){
        this.willShowEmail = networking.getWillShowEmail();
        this.willShowContactNumber = networking.getWillShowContactNumber();
        this.willShowLinkedIn = networking.getWillShowLinkedIn();
        this.willShowFacebook = networking.getWillShowFacebook();
        this.willShowInstagram = networking.getWillShowInstagram();
        this.willShowTwitter = networking.getWillShowTwitter();
    }

    public Boolean getUserIsFavorite(){
        return userIsFavorite;
    }
    public void setUserIsFavorite(Boolean userIsFavorite){
        this.userIsFavorite = userIsFavorite;
    }

    @Exclude
    public Map<String, Object> toWriteNetworking() {
        HashMap<String, Object> networking = new HashMap<>();
        networking.put(SHOW_EMAIL, willShowEmail);
        networking.put(SHOW_CONTACT_NUMBER, willShowContactNumber);
        networking.put(SHOW_FACEBOOK, willShowFacebook);
        networking.put(SHOW_INSTAGRAM, willShowInstagram);
        networking.put(SHOW_LINKED_IN, willShowLinkedIn);
        networking.put(SHOW_TWITTER, willShowTwitter);
        return networking;
    }

    public String getUserNetworkingNotes() {
        return userNetworkingNotes;
    }
    public void setUserNetworkingNotes(String userNetworkingNotes) {
        this.userNetworkingNotes = userNetworkingNotes;
    }

    public Boolean getWillShowEmail() {
        return willShowEmail;
    }
    public void setWillShowEmail(Boolean willShowEmail) {
        this.willShowEmail = willShowEmail;
    }

    public Boolean getWillShowContactNumber() {
        return willShowContactNumber;
    }
    public void setWillShowContactNumber(Boolean willShowContactNumber) {
        this.willShowContactNumber = willShowContactNumber;
    }

    public Boolean getWillShowFacebook() {
        return willShowFacebook;
    }
    public void setWillShowFacebook(Boolean willShowFacebook) {
        this.willShowFacebook = willShowFacebook;
    }

    public Boolean getWillShowInstagram() {
        return willShowInstagram;
    }
    public void setWillShowInstagram(Boolean willShowInstagram) {
        this.willShowInstagram = willShowInstagram;
    }

    public Boolean getWillShowLinkedIn() {
        return willShowLinkedIn;
    }
    public void setWillShowLinkedIn(Boolean willShowLinkedIn) {
        this.willShowLinkedIn = willShowLinkedIn;
    }

    public Boolean getWillShowTwitter() {
        return willShowTwitter;
    }
    public void setWillShowTwitter(Boolean willShowTwitter) {
        this.willShowTwitter = willShowTwitter;
    }

    public String getParticipantKey() {
        return participantKey;
    }
    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public static final Creator<EventNetworking> CREATOR = new Creator<EventNetworking>() {
        @Override
        public EventNetworking createFromParcel(Parcel in) {
            return new EventNetworking(in);
        }

        @Override
        public EventNetworking[] newArray(int size) {
            return new EventNetworking[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every Boolean goes through writeValue so null survives the trip; a new field has to be added
     * at the same position here and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.participantKey);
        dest.writeString(this.userNetworkingNotes);
        dest.writeValue(this.willShowEmail);
        dest.writeValue(this.willShowContactNumber);
        dest.writeValue(this.willShowFacebook);
        dest.writeValue(this.willShowInstagram);
        dest.writeValue(this.willShowLinkedIn);
        dest.writeValue(this.willShowTwitter);
        dest.writeValue(this.userIsFavorite);
    }
}
