/*
 * Loads an event's tracks once from Realtime Database and exposes them as LiveData. The eventId
 * constructor resolves the tracks node. getTrackList marks that node kept in sync and registers a
 * single-value read, and its callback maps each child to a Track tagged with its node key.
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
import com.dorvanor.conference.pic.models.Track;

import java.util.ArrayList;
import java.util.List;

public class TracksRepository {
    private static TracksRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference tracksDatabaseReference;

    public TracksRepository() {

    }

    /**
     * Only this constructor sets tracksDatabaseReference, which getTrackList reads. It also
     * records the instance in the static field.
     */
    public TracksRepository(String eventId) {
        sInstance = TracksRepository.this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        tracksDatabaseReference = DatabaseTablesHelper.getEventTracksListDatabaseReference(firebaseDatabase.getReference(),
                eventId);
    }

    public LiveData<List<Track>> getTrackList() {
        final MutableLiveData<List<Track>> tracksListLiveData = new MutableLiveData<>();
        // Runs on every getTrackList call rather than at construction, so the node is kept synced
        // from the first list request on.
        tracksDatabaseReference.keepSynced(true);
        tracksDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A present node always posts a list, even an empty one. Only a missing node or a
                // cancelled read posts null.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<Track> tracksList = new ArrayList<>();
                    Track track;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // The database client's bean mapping turns each child into a Track, which
                        // is then given its node key; a child under key t1 yields a track whose id
                        // is t1.
                        track = snapshot.getValue(Track.class);
                        track.setTrackId(snapshot.getKey());
                        tracksList.add(track);
                    }
                    tracksListLiveData.postValue(tracksList);
                } else {
                    tracksListLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                tracksListLiveData.postValue(null);
            }
        });

        return tracksListLiveData;
    }
}
