/*
 * Reads an event's speaker list once from Firebase Realtime Database and hands it to observers as
 * LiveData. The eventKey constructor resolves the speakers node and keeps it synced. Each
 * getListOfSpeakers call registers a single-value read, and its callback posts either the parsed
 * list or null. The static field keeps the most recently constructed instance, which getsInstance
 * returns.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.Speaker;

import java.util.ArrayList;
import java.util.List;

public class SpeakerRepository {

    /**
     * Both constructors overwrite this, so getsInstance returns whichever instance was built last.
     */
    private static SpeakerRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference speakersDatabaseReference;

    public SpeakerRepository() {
        sInstance = SpeakerRepository.this;
    }

    /**
     * getListOfSpeakers reads speakersDatabaseReference, and only this constructor sets it.
     */
    public SpeakerRepository(String eventKey) {
        sInstance = SpeakerRepository.this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        speakersDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(firebaseDatabase.getReference(), eventKey);
        // keepSynced(true) makes the client hold a local copy of this node, so later one-off reads
        // can be answered from it.
        speakersDatabaseReference.keepSynced(true);
    }

    /**
     * Returns an empty LiveData at once. The value is posted when the read completes: the list, or
     * null for a missing node, a node with no children or a cancelled read.
     */
    public LiveData<List<Speaker>> getListOfSpeakers() {

        final MutableLiveData<List<Speaker>> speakersLiveData = new MutableLiveData<>();

        // orderByKey delivers the children in key order, so the list follows the node keys;
        // children under keys a, b and c give speakers in that order.
        speakersDatabaseReference.orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            List<Speaker> speakerList = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                speakerList.add(new Speaker(ds));
                            }
                            if (speakerList.size() > 0) {
                                speakersLiveData.postValue(speakerList);
                            } else {
                                speakersLiveData.postValue(null);
                            }
                        } else {
                            speakersLiveData.postValue(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        speakersLiveData.postValue(null);
                    }
                });

        return speakersLiveData;

    }


    public static SpeakerRepository getsInstance() {
        return sInstance;
    }
}
