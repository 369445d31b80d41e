/*
 * Declares a Firebase database handle, a session-questions reference and a static instance slot,
 * with one constructor taking a participant id and one taking nothing.
 */
package com.dorvanor.conference.pic.repositories;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class EventSessionQuestionsRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventSessionQuestionsDatabaseReference;

    private static EventSessionQuestionsRepository sInstance;

    public EventSessionQuestionsRepository(String eventParticipantId) {
    }
    public EventSessionQuestionsRepository() {
    }
}
