/*
 * Reads user data from Realtime Database and delivers it through LiveData. The constructor fixes
 * the user list node and, for a non-null user id, that user's details and events nodes;
 * getUserDetails and getUserEventsList can repoint those nodes to another user.
 * checkUserNetworking and getUserKeywords enrich a User already held in a caller's LiveData. Each
 * looks up event-specific data, sets it on that same User object and reposts it, so they only do
 * work once getUserDetails has delivered a user. getsInstance returns the last instance built by
 * the one-argument constructor.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;
import java.util.List;

public class UserRepository {

    /**
     * Only the one-argument constructor sets this; the no-argument constructor leaves it
     * unchanged.
     */
    private static UserRepository sInstance;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference userListDatabaseReference;
    private DatabaseReference userDetailsDatabaseReference;
    private DatabaseReference userEventsListDatabaseReference;
    /**
     * Stored only when the constructor receives a non-null id.
     */
    private String userId;

    public static UserRepository getsInstance() {
        return sInstance;
    }

    public UserRepository() {

    }

    /**
     * With a null userId only the user list node is set, so getUserDetails and getUserEventsList
     * then need a non-null id argument to have a node to read.
     */
    public UserRepository(@Nullable String userId) {
        sInstance = this;

        firebaseDatabase = FirebaseDatabase.getInstance();
        userListDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(firebaseDatabase.getReference());

        if (userId != null) {
            this.userId = userId;
            userDetailsDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(firebaseDatabase.getReference(),
                    userId);
            userEventsListDatabaseReference = DatabaseTablesHelper.getUserEventsListDatabaseReference(firebaseDatabase.getReference(),
                    userId);
        }
    }

    /**
     * The caller supplies the LiveData, which is filled asynchronously and also returned. A
     * non-null userId replaces the stored details node, so later calls without an id keep reading
     * that user. Posts null when the node is missing, cannot be mapped or the read is cancelled.
     */
    public LiveData<User> getUserDetails(final MutableLiveData<User> userMutableLiveData, @Nullable String userId) {

        if (userId != null) {
            userDetailsDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(firebaseDatabase.getReference(),
                    userId);
        }
        userDetailsDatabaseReference
                .keepSynced(true);
        userDetailsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    User user = dataSnapshot.getValue(User.class);
                    if (user != null) {
                        // The node key is copied onto the user; a node under key u42 gives a user
                        // whose key is u42.
                        user.setUserKey(dataSnapshot.getKey());
                        userMutableLiveData.postValue(user);
                    } else {
                        userMutableLiveData.postValue(null);
                    }
                } else {
                    userMutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                userMutableLiveData.postValue(null);
            }
        });

        return userMutableLiveData;
    }

    /**
     * Reads every child of the user list node once. A node with no children posts null, as does a
     * missing node or a cancelled read, so observers never receive an empty list.
     */
    public LiveData<List<User>> getListOfUsers() {
        final MutableLiveData<List<User>> userListLiveData = new MutableLiveData<>();
        userListDatabaseReference
                .keepSynced(true);
        userListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<User> userList = new ArrayList<>();
                    User user;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        user = ds.getValue(User.class);
                        user.setUserKey(ds.getKey());
                        userList.add(user);
                    }
                    if (userList.size() > 0) {
                        userListLiveData.postValue(userList);
                    } else {
                        userListLiveData.postValue(null);
                    }
                } else {
                    userListLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                userListLiveData.postValue(null);
            }
        });

        return userListLiveData;
    }

    /**
     * Does nothing unless the LiveData already holds a user. postValue is applied later on the
     * main thread, so getValue sees a user only after getUserDetails' post has been delivered.
     */
    public void checkUserNetworking(final MutableLiveData<User> userMutableLiveData, String userId, String eventId) {
        if (userMutableLiveData.getValue() != null) {
            // The participant entry is the child named userId under the event's participants node.
            Query userNetworkingQuery = DatabaseTablesHelper.getEventParticipantsDatabaseReference(firebaseDatabase.getReference(),
                    eventId)
                    .child(userId);
            userNetworkingQuery.keepSynced(true);
            userNetworkingQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // Sets networking from the participant's networking child, or sets it to
                        // null when the participant or that child is absent. It then reposts the
                        // same User object so observers are notified.
                        if (dataSnapshot.hasChild("networking")) {
                            userMutableLiveData.getValue().setEventNetworking(new EventNetworking(dataSnapshot.child("networking")));
                            userMutableLiveData.postValue(userMutableLiveData.getValue());
                        } else {
                            userMutableLiveData.getValue().setEventNetworking(null);
                            userMutableLiveData.postValue(userMutableLiveData.getValue());
                        }
                    } else {
                        userMutableLiveData.getValue().setEventNetworking(null);
                        userMutableLiveData.postValue(userMutableLiveData.getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read only logs, so the user keeps its previous networking value
                    // and nothing is posted.
                    Log.e("Networking", databaseError.getMessage());
                    Log.e("Networking", databaseError.getDetails());
                }
            });
        }
    }

    /**
     * Returns the keys of the user's events node and ignores the child values; children e1 and e2
     * give [e1, e2]. A non-null userId repoints the stored node, as in getUserDetails.
     */
    public LiveData<List<String>> getUserEventsList(@Nullable String userId) {

        if (userId != null) {
            userEventsListDatabaseReference = DatabaseTablesHelper.getUserEventsListDatabaseReference(firebaseDatabase.getReference(),
                    userId);
        }

        final MutableLiveData<List<String>> eventsListLiveData = new MutableLiveData<>();
        userEventsListDatabaseReference.keepSynced(true);
        userEventsListDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<String> eventsKeyList = new ArrayList<>();
                    String eventKey;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        eventKey = ds.getKey();
                        eventsKeyList.add(eventKey);
                    }
                    eventsListLiveData.postValue(eventsKeyList);
                } else {
                    eventsListLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                eventsListLiveData.postValue(null);
            }
        });
        return eventsListLiveData;
    }

    /**
     * Like checkUserNetworking, this only acts on a user already present in the LiveData and
     * replaces that user's chosen keywords.
     */
    public void getUserKeywords(MutableLiveData<User> userMutableLiveData, String userId, String eventId) {
        if (userMutableLiveData.getValue() != null) {
            Query userKeywordsQuery = DatabaseTablesHelper.getEventUserKeywords(firebaseDatabase.getReference(), eventId, userId);
            userKeywordsQuery.keepSynced(true);
            userKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        ArrayList<Keyword> keywordsList = new ArrayList<>();
                        String keywordKey;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            keywordKey = ds.getKey();
                            // Each key from the user's keyword node is matched against the current
                            // event's keyword list, stopping at the first keyword with that id.
                            // Keys with no match are dropped, so user keys k1 and k3 against event
                            // keywords k1, k2 and k3 give k1 and k3, both marked checked.
                            if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null
                                    && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                for (Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                    if (keyword.getKeywordId().equals(keywordKey)) {
                                        keyword.setChecked(true);
                                        keywordsList.add(keyword);
                                        break;
                                    }
                                }
                            }
                        }
                        userMutableLiveData.getValue().setChosenKeywords(keywordsList);
                        userMutableLiveData.postValue(userMutableLiveData.getValue());
                    } else {
                        // A missing keywords node sets the chosen keywords to null rather than to
                        // an empty list.
                        userMutableLiveData.getValue().setChosenKeywords(null);
                        userMutableLiveData.postValue(userMutableLiveData.getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
