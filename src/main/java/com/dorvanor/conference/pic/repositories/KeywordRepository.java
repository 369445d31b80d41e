/*
 * Loads an event's keyword list from Firebase Realtime Database and builds a per-user copy of it
 * in which the keywords the user picked are checked. The constructor resolves the event keyword
 * node. getEventKeywordList reads that node once into Keyword objects. getUserKeywordList takes
 * that list as input, so callers read the event list first and pass its result in. Both reads
 * return a LiveData at once and post to it later, with null for a missing node or a cancelled
 * read.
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
import com.dorvanor.conference.pic.models.Keyword;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for loading keywords from Firebase and
 * ensuring the keywords list is stored within a LiveData Object
 */
public class KeywordRepository {
    /**
     * Set only by the event-key constructor; getEventKeywordList depends on it.
     */
    private DatabaseReference eventKeywordDatabaseReference;
    private FirebaseDatabase firebaseDatabase;
    private static KeywordRepository sInstance;
    /**
     * Replaced on every getUserKeywordList call with the node for the given event and user.
     */
    private DatabaseReference eventUserKeywordDatabaseReference;

    /**
     * Leaves firebaseDatabase null, so both read methods need the event-key constructor instead.
     */
    public KeywordRepository() {
    }

    public KeywordRepository(String eventKey) {
        sInstance = this;
        firebaseDatabase = FirebaseDatabase.getInstance();
        eventKeywordDatabaseReference = DatabaseTablesHelper.getEventKeywordsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    public LiveData<List<Keyword>> getEventKeywordList() {
        final MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        // keepSynced(true) keeps a local copy of the node up to date, so this and later single
        // reads can be answered from the cache.
        eventKeywordDatabaseReference.keepSynced(true);
        eventKeywordDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        List<Keyword> keywordList = new ArrayList<>();
                        for (DataSnapshot values : dataSnapshot.getChildren()) {
                            // Each child becomes a Keyword built from its key as the id and its
                            // String value as the name; for example, the child "k1": "Android"
                            // gives Keyword("k1", "Android").
                            Keyword keyword = new Keyword(values.getKey(), values.getValue(String.class));
                            keywordList.add(keyword);
                        }
                        // An empty or missing node has a null value and takes the branch below, so
                        // observers get null rather than an empty list.
                        data.postValue(keywordList);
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

    /**
     * The user's node lists the ids of the keywords the user selected as its child keys. The
     * result is the event list with those ids checked.
     */
    public LiveData<List<Keyword>> getUserKeywordList(String eventKey, String currentUserKey, final List<Keyword> eventKeywordList) {
        final MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        eventUserKeywordDatabaseReference = DatabaseTablesHelper.getEventUserKeywords(firebaseDatabase.getReference(), eventKey, currentUserKey);
        eventUserKeywordDatabaseReference.keepSynced(true);
        eventUserKeywordDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null event list posts null whatever the user's node holds.
                if (eventKeywordList != null) {

                    // Each Keyword is copied, so setChecked marks the user's own entries and not
                    // the event's, on which other users' topics are marked.
                    List<Keyword> userEventKeywordsList = new ArrayList<>();
                    for (Keyword eventKeyword : eventKeywordList) {
                        userEventKeywordsList.add(new Keyword(eventKeyword.getKeywordId(), eventKeyword.getName()));
                    }

                    // If the user has no stored keywords, the copies are posted with none of them
                    // checked.
                    if (dataSnapshot != null)
                        if (dataSnapshot.getValue() != null) {
                            for (DataSnapshot values : dataSnapshot.getChildren()) {
                                if (values != null) {
                                    String key = values.getKey();
                                    // Matching is by keyword id. For example, with event keywords
                                    // k1, k2 and k3 and user children k2 and k9, only k2 is
                                    // checked and k9 is ignored.
                                    for (Keyword keyword : userEventKeywordsList) {
                                        if (keyword.getKeywordId().equals(key))
                                            keyword.setChecked(true);
                                    }

                                }
                            }
                        }
                     data.postValue(userEventKeywordsList);

                } else {
                    data.postValue(null);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read posts null even when an event list was given.
                data.postValue(null);
            }
        });

        return data;
    }
}
