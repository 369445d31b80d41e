/*
 * Shows the current event's feedback questions to a user who has not yet answered them, and
 * otherwise closes itself. onCreate builds database references from the event and user held by the
 * application object. It then reads the user's response node once. An empty node leads to a single
 * read of the questions, which fill the list adapter. An existing response, a read error or a
 * missing reference shows a toast and leaves through onBackPressed. runTransaction separately
 * increments an analytics counter of Android feedback form responses.
 */
package com.dorvanor.conference.pic.activities.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.FeedbackQuestionAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.EventFeedbackQuestion;
import com.dorvanor.conference.pic.themed.ThemedActivity;
import com.dorvanor.conference.pic.views.CountdownDialog;

import java.util.ArrayList;

public class FeedbackActivity extends ThemedActivity implements CountdownDialog.CountdownDialogCallbacks {
    private static final String TAG = "FeedbackActivity";

    /**
     * No extras are passed; the event and user come from the application object in
     * initializeVariables.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    private Context mContext;

    private TextView mNormalToolbarTitleText;

    private RecyclerView mRecyclerView;
    private FeedbackQuestionAdapter mAdapter;

    private ProgressBar mProgressBar;

    //Firebase database references
    private DatabaseReference mEventFeedbackQuestionsDatabaseReference;
    /**
     * This points at the current user's responses for the current event. Any child stored there
     * counts as feedback already submitted.
     */
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;

    /**
     * The dialog is built with the success message only; when its countdown ends,
     * onCountdownFinish closes the screen.
     */
    private CountdownDialog mFeedbackSuccessfullySentCountdownDialog;

    private Event mEvent;
    private FirebaseUser mFirebaseUser;

    private boolean mIsSubmissionProcessing;
    /**
     * The adapter receives this empty list at construction. getFeedbackQuestions later builds a
     * new list and hands it over through setData.
     */
    private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Fixes vector image
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // This must run before isFeedbackAlreadyAnswered, which needs mProgressBar and the
        // responses reference it sets.
        initializeVariables();

        //If the feedback has already been answered, return to the previous activity
        isFeedbackAlreadyAnswered();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both manual back presses and the programmatic exits from the fallbacks pass through
        // here, so every close slides down.
        AnimationUtil.slideToBottomTransition((AppCompatActivity) mContext);
    }


    private void initializeVariables() {
        mContext = this;

        mEvent = ConferenceApplication.getInstance().getEvent();
        mFirebaseUser = ConferenceApplication.getInstance().getFirebaseUser();

        mEventFeedbackQuestions = new ArrayList<EventFeedbackQuestion>();
        mIsSubmissionProcessing = false;
        mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null,
            getString(R.string.message_feedback_success));

        // A null event or user makes getEventId or getUid throw here, which leaves both references
        // null. isFeedbackAlreadyAnswered then falls back with a toast instead of reading.
        try {
            mEventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper
                .getEventFeedbackQuestionsDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mEvent.getEventId());

            // Both references are keyed by the event id; the responses reference is further
            // narrowed to this user's uid.
            mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper
                .getEventParticipantFeedbackResponsesDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mEvent.getEventId(), mFirebaseUser.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }


        //Setup the toolbar
        mToolbar = SystemUtils.setupToolbar(this, true);
        // The close icon replaces the up arrow, and its click goes through onBackPressed so the
        // slide animation is kept.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mNormalToolbarTitleText = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mNormalToolbarTitleText.setText(getString(R.string.label_feedback_form));


        // Setup RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_feedback_questions);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts out empty and is refilled once the questions arrive.
        mAdapter = new FeedbackQuestionAdapter(mContext, mEventFeedbackQuestions, mThemeUtil);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }


    /**
     * Despite its name this returns nothing. It decides asynchronously whether to load the
     * questions or to leave the screen.
     */
    private void isFeedbackAlreadyAnswered() {
        // The spinner stays visible until the questions have been bound; only the success path of
        // getFeedbackQuestions hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
            mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());

                        // With zero children under the user's node the form is loaded. With one or
                        // more stored responses, for example a single earlier submission, the user
                        // is told and sent back.
                        if (dataSnapshot.getChildrenCount() == 0) {
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                            getFeedbackQuestions();
                        } else {
                            Log.i(TAG, "Feedback has already been answered by the user.");

                            try {
                                UiUtil.showToastMessage(mContext, "Your evaluation has already been submitted");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            onBackPressed();
                        }
                    } else {
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        getFeedbackQuestions();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read is treated as if no feedback were available, so the user is
                    // sent back with that message.
                    Log.e(TAG, "Error connecting to db", databaseError.toException());

                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.message_no_feedback_available));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    onBackPressed();
                }
            });
        } else {
            noFeedbackQuestionsFallback();
        }

    }


    /**
     * This atomically increments a per-platform response counter under event-analytics, for the
     * event id stored in preferences. Firebase may call doTransaction more than once on
     * contention, so the new value is derived only from mutableData.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance()
                .getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mContext))
                .child("feedback-form-responses")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        }

                        // An absent value counts as 0, so the first response stores 1 and a stored
                        // 4 becomes 5. The cast expects the stored value to be a whole number.
                        long currentCount = mutableData.getValue() != null ?
                            (long) mutableData.getValue() : 0;

                        mutableData.setValue(currentCount + 1);

                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This reads the questions once and binds them to the adapter, so it needs initializeVariables
     * to have run. With a null reference it does nothing.
     */
    public void getFeedbackQuestions() {
        Log.d(TAG, "Retrieving feedback questions");

        if (mEventFeedbackQuestionsDatabaseReference != null) {

            // Keep data synced offline
            mEventFeedbackQuestionsDatabaseReference.keepSynced(true);
            // The ordering by created_at_timestamp makes getChildren iterate in creation order,
            // which is the order the questions are shown.
            mEventFeedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Request successful");

                    if (dataSnapshot != null) {
                        Log.i(TAG, "event-feedback-questions table exists");
                        Log.d(TAG, "Number of children: " + dataSnapshot.getChildrenCount());

                        // An empty questions node sends the user back with the no-questions toast.
                        if(dataSnapshot.getChildrenCount() <= 0) {
                            noFeedbackQuestionsFallback();
                        }

                        mEventFeedbackQuestions = new ArrayList<EventFeedbackQuestion>();

                        for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {
                            // Each child snapshot is turned into a question model by its
                            // constructor.
                            EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(dataSnapshotChild);
                            mEventFeedbackQuestions.add(eventFeedbackQuestion);
                        }

                        Log.i(TAG, "Retrieved event feedback questions: " + mEventFeedbackQuestions.toString());

                        mAdapter.setData(mEventFeedbackQuestions);

                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        Log.w(TAG, "event-feedback-questions table doesn't exist");
                        noFeedbackQuestionsFallback();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to database", databaseError.toException());
                    noFeedbackQuestionsFallback();
                }
            });
        }
    }


    /**
     * This shows the no-questions message, then closes the screen through onBackPressed.
     */
    private void noFeedbackQuestionsFallback() {
        try {
            UiUtil.showToastMessage(mContext, getString(R.string.message_no_feedback_questions));
        } catch (Exception e) {
            e.printStackTrace();
        }

        onBackPressed();
    }


    @Override
    public void onCountdownFinish() {
        onBackPressed();
    }
}
