/*
 * Looks up one participant's rating of an exhibitor, speaker or session in the Firebase Realtime
 * Database. The constructor resolves one ratings node per kind from the event key. Each getter
 * reads the child at item key, then participant key, once, and posts an EventRatings or null. The
 * speaker getter posts into a holder the caller passes in, while the other two create and return a
 * fresh one.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.EventRatings;

public class EventRatingsRepository {

    private static final String TAG = EventRatingsRepository.class.getSimpleName();
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference exhibitorsRatingsDatabseReference;
    private DatabaseReference speakerRatingsDatabaseReference;
    private DatabaseReference sessionsRatingsDatabaseReference;


    private static EventRatingsRepository sInstance;


    public EventRatingsRepository(String eventKey) {
        sInstance = this;
        this.firebaseDatabase = FirebaseDatabase.getInstance();
        this.exhibitorsRatingsDatabseReference = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
        this.sessionsRatingsDatabaseReference = DatabaseTablesHelper.getEventSessionRatingsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
        this.speakerRatingsDatabaseReference = DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /**
     * Leaves all three references null, so every getter throws a NullPointerException on an
     * instance built this way.
     */
    public EventRatingsRepository() {
    }

    public LiveData<EventRatings> getExhibitorRating(final String exhibitorKey, final String participantKey) {

        final MutableLiveData<EventRatings> mutableLiveData = new MutableLiveData<>();

        this.exhibitorsRatingsDatabseReference.keepSynced(true);
        // Ratings are stored item first and participant second, so exhibitorKey "e1" and
        // participantKey "p9" read the node e1/p9 under the exhibitor ratings list.
        this.exhibitorsRatingsDatabseReference.child(exhibitorKey).child(participantKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The snapshot's own key is the participant key, so the exhibitor key is
                    // passed separately to record which item was rated.
                    EventRatings ratings = new EventRatings(dataSnapshot, exhibitorKey);
                    mutableLiveData.postValue(ratings);
                } else {
                    mutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return mutableLiveData;
    }

    /**
     * Returns the same holder it was given, so a caller can reuse one LiveData across speakers;
     * each completed read replaces its value, and the last to finish wins.
     */
    public LiveData<EventRatings> getSpeakerRating(final String speakerKey, final String participantKey, final MutableLiveData<EventRatings> mutableLiveData) {


        this.speakerRatingsDatabaseReference.keepSynced(true);
        this.speakerRatingsDatabaseReference.child(speakerKey).child(participantKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When no rating exists at speakerKey/participantKey, a debug line is logged and
                // null is posted, clearing any earlier value in a reused holder.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    EventRatings ratings = new EventRatings(dataSnapshot, speakerKey);
                    mutableLiveData.postValue(ratings);
                } else {
                    Log.d(TAG, "No speaker ratings founds");
                    mutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancellation the error is only logged and nothing is posted, so a reused
                // holder keeps its previous value.
                Log.d(TAG, "Error getting speaker ratings database", databaseError.toException());
            }
        });

        return mutableLiveData;
    }

    public LiveData<EventRatings> getSessionRating(final String sessionKey, final String participantKey) {

        final MutableLiveData<EventRatings> mutableLiveData = new MutableLiveData<>();

        this.sessionsRatingsDatabaseReference.keepSynced(true);
        this.sessionsRatingsDatabaseReference.child(sessionKey).child(participantKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // As with exhibitors, the session key travels alongside the snapshot, since
                    // the snapshot key identifies the participant.
                    EventRatings ratings = new EventRatings(dataSnapshot, sessionKey);
                    mutableLiveData.postValue(ratings);
                } else {
                    mutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return mutableLiveData;
    }
}
