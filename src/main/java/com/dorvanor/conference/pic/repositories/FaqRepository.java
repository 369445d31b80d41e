/*
 * Loads an event's FAQ entries from the Firebase Realtime Database as a LiveData list. The
 * constructor resolves the FAQ node from the event key; getFaqList reads it once and maps every
 * child straight into a Faq through the database's bean mapping.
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
import com.dorvanor.conference.pic.models.Faq;

import java.util.ArrayList;
import java.util.List;

public class FaqRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference faqDatabaseReference;

    public FaqRepository(String eventKey) {

        this.firebaseDatabase = FirebaseDatabase.getInstance();
        this.faqDatabaseReference = DatabaseTablesHelper.getEventFaqsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /**
     * Leaves faqDatabaseReference null, so getFaqList throws a NullPointerException on such an
     * instance.
     */
    public FaqRepository() {
    }

    public LiveData<List<Faq>> getFaqList() {

        final MutableLiveData<List<Faq>> mutableLiveData = new MutableLiveData<>();
        this.faqDatabaseReference.keepSynced(true);
        this.faqDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    List<Faq> faqList = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // getValue(Faq.class) fills Faq by matching child names to its properties
                        // and needs Faq to have a no-argument constructor.
                        faqList.add(snapshot.getValue(Faq.class));
                    }

                    // Unlike the documents and feedback readers, a node holding a bare leaf value
                    // posts an empty list here, not null.
                    mutableLiveData.postValue(faqList);

                } else {
                    mutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mutableLiveData.postValue(null);
            }
        });

        return mutableLiveData;
    }
}
