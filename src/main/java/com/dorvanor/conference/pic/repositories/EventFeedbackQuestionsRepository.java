/*
 * Loads an event's feedback questions from the Firebase Realtime Database as a LiveData list. The
 * constructor resolves the questions node from the event key; getFeedbackQuestions reads it once,
 * ordered by creation time, and posts the parsed list or null.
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
import com.dorvanor.conference.pic.models.EventFeedbackQuestion;

import java.util.ArrayList;
import java.util.List;

public class EventFeedbackQuestionsRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference feedbackQuestionsDatabaseReference;

    private static EventFeedbackQuestionsRepository sInstance;

    public EventFeedbackQuestionsRepository(String eventKey) {
        sInstance = this;
        this.firebaseDatabase = FirebaseDatabase.getInstance();
        this.feedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(firebaseDatabase.getReference(), eventKey);
    }
    /**
     * Leaves feedbackQuestionsDatabaseReference null, so getFeedbackQuestions throws a
     * NullPointerException on such an instance.
     */
    public EventFeedbackQuestionsRepository() {
    }
    public LiveData<List<EventFeedbackQuestion>> getFeedbackQuestions() {

        final MutableLiveData<List<EventFeedbackQuestion>> mutableLiveData = new MutableLiveData<>();

        this.feedbackQuestionsDatabaseReference.keepSynced(true);
        // Ordering by created_at_timestamp makes getChildren iterate oldest first; children
        // lacking that field sort ahead of all others.
        this.feedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // A non-null value with zero children is a plain leaf value rather than a set
                    // of questions, so null is posted.
                    if (dataSnapshot.getChildrenCount() > 0) {
                        List<EventFeedbackQuestion> questions = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            questions.add(new EventFeedbackQuestion(snapshot));
                        }
                        // The list keeps the timestamp order produced by the query.
                        mutableLiveData.postValue(questions);
                    } else {
                        mutableLiveData.postValue(null);
                    }
                } else {
                    mutableLiveData.postValue(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation posts null too, so observers cannot tell a denied read from an
                // empty node.
                mutableLiveData.postValue(null);
            }
        });

        return mutableLiveData;
    }
}
