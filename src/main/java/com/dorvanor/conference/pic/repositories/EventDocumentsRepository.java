/*
 * Reads an event participant's documents from the Firebase Realtime Database and hands them back
 * as LiveData. The constructor resolves the documents node from the participant id and stores it.
 * Both getters then attach a one-shot listener to that node, or to one child of it, and post the
 * parsed result or null. Each call returns a new holder that receives one value once the read
 * ends.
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
import com.dorvanor.conference.pic.models.EventDocuments;

import java.util.ArrayList;
import java.util.List;

public class EventDocumentsRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference documentsDatabaseReference;

    private static EventDocumentsRepository sInstance;

    public EventDocumentsRepository(String eventParticipantId) {

        sInstance = this;
        this.firebaseDatabase = FirebaseDatabase.getInstance();
        this.documentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(firebaseDatabase.getReference(), eventParticipantId);
    }

    /**
     * Leaves documentsDatabaseReference null, so calling either getter on an instance built this
     * way throws a NullPointerException.
     */
    public EventDocumentsRepository() {
    }

    public LiveData<EventDocuments> getEventDocument(String documentsKey) {

        final MutableLiveData<EventDocuments> data = new MutableLiveData<>();

        // Keeps this node mirrored in the local cache, so the one-shot read can be answered from
        // disk when offline.
        this.documentsDatabaseReference.keepSynced(true);
        this.documentsDatabaseReference.child(documentsKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    EventDocuments eventDocuments = new EventDocuments(dataSnapshot);
                    // postValue may be called from any thread; observers get the value on the main
                    // thread.
                    data.postValue(eventDocuments);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, such as a permission denial, also posts null.
                data.postValue(null);
            }
        });

        return data;
    }
    public LiveData<List<EventDocuments>> getEventDocumentsList() {

        final MutableLiveData<List<EventDocuments>> data = new MutableLiveData<>();

        this.documentsDatabaseReference.keepSynced(true);
        this.documentsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    List<EventDocuments> documentsList = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        documentsList.add((new EventDocuments(snapshot)));
                    }

                    // A node with no children posts null rather than an empty list, so observers
                    // treat empty and missing alike.
                    if (documentsList.size() > 0)
                        data.postValue(documentsList);
                    else
                        data.postValue(null);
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
