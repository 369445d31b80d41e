/*
 * Reads an event's session data from Firebase Realtime Database: the full session list, a single
 * session, a user's attendance record for a session, the sessions a user joined, and the keyword
 * ids attached to sessions. The constructor resolves only the event's sessions node; the other
 * methods build their references through DatabaseTablesHelper from keys passed on each call. Each
 * method starts one single-value read with keepSynced(true) and returns a LiveData that the
 * callback fills later.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionsRepository {

    /**
     * Set by the event-key constructor; getEventsSessionList and getEventSession read from it.
     */
    private DatabaseReference sessionsDatabaseReference;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Replaced on each getSessionAttendanceDetails call.
     */
    private DatabaseReference sessionAttendanceDatabaseReference;
    private static SessionsRepository sInstance;
    /**
     * Replaced on each getJoinedSessionsIds call.
     */
    private DatabaseReference sesssionsJoinedDatabaseReference;

    public SessionsRepository() {
    }

    /**
     * Needed before any read, since every method here uses firebaseDatabase.
     */
    public SessionsRepository(String eventKey) {
        sInstance = this;
        //Database Reference Initialization
        firebaseDatabase = FirebaseDatabase.getInstance();
        sessionsDatabaseReference = DatabaseTablesHelper.getEventSessionsListDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }

    /**
     * Posts the raw snapshot of the user's participant entry under the given session, leaving its
     * contents for the caller to read. A missing entry or a cancelled read posts null.
     */
    public LiveData<DataSnapshot> getSessionAttendanceDetails(String eventKey, String currentSessionKey, String userKey) {
        final MutableLiveData<DataSnapshot> data = new MutableLiveData<>();
        sessionAttendanceDatabaseReference = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(firebaseDatabase.getReference(), eventKey,
                currentSessionKey, userKey);
        sessionAttendanceDatabaseReference.keepSynced(true);
        sessionAttendanceDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    data.postValue(dataSnapshot);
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
     * Reads all sessions once. Unlike the attendance read, a cancelled read posts nothing, so the
     * LiveData stays empty.
     */
    public LiveData<List<Session>> getEventsSessionList() {
        final MutableLiveData<List<Session>> data = new MutableLiveData<>();
        sessionsDatabaseReference.keepSynced(true);
        sessionsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        List<Session> sessionList = new ArrayList<>();
                        for (DataSnapshot values : dataSnapshot.getChildren()) {
                            // Each child is mapped to a Session by Firebase's class mapping, and
                            // the child key is set on it as the id; for example, the child "sess3"
                            // gives a Session whose id is "sess3".
                            Session session = values.getValue(Session.class);
                            session.setSessionId(values.getKey());
                            sessionList.add(session);
                        }
                        // A missing node posts null rather than an empty list.
                        data.postValue(sessionList);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        return data;

    }

    /**
     * Reads the single child currentSessionKey under the sessions node.
     */
    public LiveData<Session> getEventSession(String currentSessionKey) {
        final MutableLiveData<Session> data = new MutableLiveData<>();
        Query query = sessionsDatabaseReference.child(currentSessionKey);
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ((dataSnapshot != null) && dataSnapshot.getValue() != null) {
                    //snapshot of the session
                    Session session = dataSnapshot.getValue(Session.class);
                    // As in the list read, the id is taken from the snapshot key and set on the
                    // mapped Session.
                    session.setSessionId(dataSnapshot.getKey());
                    data.postValue(session);

                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;

    }


    /**
     * Returns the keys of the sessions the user joined, or null when there are none.
     */
    public LiveData<List<String>> getJoinedSessionsIds(String userKey, String eventKey) {
        final MutableLiveData<List<String>> data = new MutableLiveData<>();
        sesssionsJoinedDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(firebaseDatabase.getReference(), eventKey, userKey);
        sesssionsJoinedDatabaseReference.keepSynced(true);
        sesssionsJoinedDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node has no children, so the list stays empty and null is posted. Only
                // child keys are collected; the values are ignored.
                List<String> sessionIdList = new ArrayList<>();
                for (DataSnapshot values : dataSnapshot.getChildren()) {
                    String sessionId = values.getKey();
                    sessionIdList.add(sessionId);
                }
                if (sessionIdList.size() > 0) {
                    data.postValue(sessionIdList);
                } else {
                    data.postValue(null);
                }
            }

            // A cancelled read posts nothing.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return data;

    }

    /**
     * Posts the event's session keywords snapshot (session id to its keyword ids), or null when
     * it is missing.
     */
    public LiveData<DataSnapshot> getAllSessionKeywords(String eventKey) {
        // The snapshot is passed on whole, so the caller walks its children. A cancelled read
        // posts nothing.
        final MutableLiveData<DataSnapshot> data = new MutableLiveData<>();
        Query query = DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(firebaseDatabase.getReference(), eventKey);
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null)
                    data.postValue(dataSnapshot);
                else data.postValue(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;

    }

    /**
     * Reads the child named currentKey under the event keyword list node and posts its child keys;
     * for example, children k1: true and k4: true give ["k1", "k4"].
     */
    public LiveData<List<String>> getSessionKeywords(String currentKey, String eventKey) {
        final MutableLiveData<List<String>> data = new MutableLiveData<>();
        Query query = DatabaseTablesHelper.getEventKeywordsListDatabaseReference(firebaseDatabase.getReference(), eventKey).child(currentKey);
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    List<String> keywordsId = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        keywordsId.add(ds.getKey());
                    }
                    // A node whose value is a plain leaf, such as a single string, has a non-null
                    // value but no children, so it also posts null.
                    if (keywordsId.size() > 0) {
                        data.postValue(keywordsId);
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }

            // A cancelled read posts nothing, and the LiveData stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return data;
    }
}
