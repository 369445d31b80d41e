/*
 * Reads a single event's details from the Firebase Realtime Database into LiveData. Both getters
 * read the reference held in eventsDatabaseReference once and post an Event or null. getMainEvent
 * uses the reference set by the constructor, while getEventDetail first repoints that field at the
 * key it is given. Because the field is shared, a getEventDetail call changes which event later
 * getMainEvent calls read.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.Event;

public class EventsRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventsDatabaseReference;

    private static EventsRepository sInstance;

    public EventsRepository(@Nullable String eventKey) {

        sInstance = this;
        this.firebaseDatabase = FirebaseDatabase.getInstance();

        // With a null key no reference is built, and getMainEvent then throws a
        // NullPointerException until getEventDetail has set one.
        if (eventKey != null)
            this.eventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /**
     * Leaves firebaseDatabase null as well, so both getters throw a NullPointerException on this
     * instance.
     */
    public EventsRepository() {
    }

    public LiveData<Event> getEventDetail(String eventKey) {

        final MutableLiveData<Event> data = new MutableLiveData<>();

        // Overwrites the shared reference; for example, after the constructor took key "A" and
        // this call uses "B", getMainEvent reads event B.
        this.eventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(firebaseDatabase.getReference(), eventKey);
        this.eventsDatabaseReference.keepSynced(true);
        this.eventsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A null snapshot and a node with no value both post null, so observers see one
                // result for a missing event.
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Event event = new Event(dataSnapshot);
                        data.postValue(event);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                data.postValue(null);
            }
        });

        return data;
    }

    public LiveData<Event> getMainEvent() {

        final MutableLiveData<Event> data = new MutableLiveData<>();

        this.eventsDatabaseReference.keepSynced(true);
        this.eventsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Event event = new Event(dataSnapshot);
                        data.postValue(event);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                data.postValue(null);
            }
        });

        return data;
    }
}
