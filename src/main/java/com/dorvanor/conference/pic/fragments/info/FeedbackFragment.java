/*
 * Shows the event's evaluation form and stores the signed-in participant's answers in Firebase.
 * onCreateView binds the views and database references, then opens the form only from the last
 * event timestamp onward. It first reads the participant's response node and loads the questions,
 * ordered by creation time, only when that node is empty; otherwise it shows a message. Submitting
 * from the toolbar writes all answers in one updateChildren call, shows a countdown dialog and
 * increments an analytics counter in a transaction. The host activity must implement
 * OnFeedbackFormSubmittedListener and is told when the countdown ends or when no questions can be
 * loaded.
 */
package com.dorvanor.conference.pic.fragments.info;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.EventFeedbackQuestion;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.views.CountdownDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The main feedback fragment wherein the FeedbackQuestionAdapter and RecyclerViews, where different types of questions - RadioButtonQuestions
 * and EditTextQuestions - are defined as view items.
 */
public class FeedbackFragment extends ThemedFragment implements CountdownDialog.CountdownDialogCallbacks {

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    private FragmentActivity fragmentActivity;
    private Event mEvent;
    private FeedbackQuestionAdapter mAdapter;
    private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;
    /**
     * Shown after a successful write; when its countdown ends, onCountdownFinish notifies the
     * host.
     */
    private CountdownDialog mFeedbackSuccessfullySentCountdownDialog;
    /**
     * Both references stay null if building them in initializeVariables throws;
     * isFeedbackAlreadyAnswered and getFeedbackQuestions check for null before use.
     */
    private DatabaseReference mEventFeedbackQuestionsDatabaseReference;
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;
    private FirebaseUser mFirebaseUser;

    // Layout references
    private MenuItem mSubmitMenuButton;
    private RecyclerView mRecyclerView; /* The Feedback form is a RecyclerView with different modular view item types */
    private boolean mIsSubmissionProcessing; /* Prevents multiple submissions while one is in progress */
    private TextView mEmptyStateText;
    private ProgressBar mProgressBar;

    /**
     * Host activity, cast in onAttach, and informed when the countdown ends or when no questions
     * are available.
     */
    OnFeedbackFormSubmittedListener mCallback;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    public static FeedbackFragment newInstance() { return new FeedbackFragment(); }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        fragmentActivity = getActivity();

        // Needed so that onCreateOptionsMenu runs and the submit item is added to the toolbar.
        setHasOptionsMenu(true);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Evaluation Form", false);

        // Must run before the date check, which reads mEvent and may go on to use the database
        // references and views set here.
        initializeVariables(rootView);

        // If user hasn't answered the feedback form, show it. Else, show error message.
        // First check if today is the last day of the event.
        if (mEvent.getTimestampList().size() > 0) {
            Date today = new Date();
            long todayTimestamp = today.getTime();
            // The last entry is taken as the last event day and compared with Date.getTime(), so
            // the stored values must be milliseconds since the epoch. For example, with a last
            // entry of 1000, a current time of 1000 or later starts the response check, and 999
            // shows the waiting message. With no timestamps, neither branch runs.
            long lastDayTimestamp = (long) mEvent.getTimestampList().get(mEvent.getTimestampList().size() - 1);

            if (todayTimestamp >= lastDayTimestamp) {
                isFeedbackAlreadyAnswered();
            } else {
                mEmptyStateText.setVisibility(View.VISIBLE);
                mEmptyStateText.setText("Evaluation form will be available on the last day");
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here at attach time, and the
            // ClassCastException is rethrown with a message naming the context.
            mCallback = (OnFeedbackFormSubmittedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFeedbackFormListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_submit, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Visibility is read from the previous item before the reference is replaced, so a rebuilt
        // menu keeps the submit item visible only if it was visible before. On the first build the
        // item starts hidden until getFeedbackQuestions shows it.
        boolean isSubmitVisible = mSubmitMenuButton != null && mSubmitMenuButton.isVisible();
        mSubmitMenuButton = menu.findItem(R.id.item_submit);
        mSubmitMenuButton.setVisible(isSubmitVisible);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.item_submit:
                // Logged on every tap, before the in-progress check.
                Log.i(TAG, "User submitted feedback: " + mAdapter.getEventFeedbackQuestions().toString());

                // The flag stays true from here until the write completes, so taps during a
                // pending write go to the else branch.
                if (!mIsSubmissionProcessing) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mIsSubmissionProcessing = true;

                    // Unanswered questions end the attempt at once, clearing the flag and hiding
                    // the bar before the toast.
                    if (mAdapter.areAllQuestionsAnswered()) {

                        // Get all questions
                        ArrayList<EventFeedbackQuestion> eventFeedbackQuestions = mAdapter.getEventFeedbackQuestions();

                        // Create a HashMap so values are written to Firebase DB at once
                        final Map<String, Object> feedbackResultsMap = new HashMap<>();

                        // Get feedback results map values of all feedback questions
                        for (EventFeedbackQuestion eventFeedbackQuestion : eventFeedbackQuestions) {
                            // Keyed by question id, so questions q1 and q2 become children q1 and
                            // q2 of the participant's node in a single write; a repeated id keeps
                            // only the later question's map.
                            feedbackResultsMap.put(
                                    eventFeedbackQuestion.getFeedbackQuestionId(),
                                    eventFeedbackQuestion.toFeedbackResultsMap());
                        }

                        // Write a single message with the feedback results map from all questions
                        mEventParticipantFeedbackResponsesDatabaseReference.updateChildren(feedbackResultsMap, new DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                // Success and failure both clear the flag and hide the bar, so a
                                // later tap is accepted again. The analytics counter is
                                // incremented only after a successful write.
                                if (databaseError == null) {
                                    mIsSubmissionProcessing = false;
                                    mProgressBar.setVisibility(View.GONE);

                                    // Display a success message
                                    mFeedbackSuccessfullySentCountdownDialog.show(getChildFragmentManager(), mFeedbackSuccessfullySentCountdownDialog.getTag());

                                    // Also update the event analytics related to feedback form responses
                                    runTransaction();
                                } else {
                                    mIsSubmissionProcessing = false;
                                    mProgressBar.setVisibility(View.GONE);
                                    Log.e(TAG, "Error writing to feedback database", databaseError.toException());
                                    try {
                                        // getString throws once the fragment is detached from its
                                        // context; the catch stops a late callback from crashing.
                                        UiUtil.showToastMessage(fragmentActivity, getString(R.string.error_message_feedback_db_error));
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            }
                        });
                    } else {
                        mIsSubmissionProcessing = false;
                        mProgressBar.setVisibility(View.GONE);

                        try {
                            UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_feedback_submission_requirements));
                        } catch (Exception e) { e.printStackTrace(); }
                    }

                    return true;
                } else {
                    // This branch does not return, so it falls out of the switch to the warning
                    // log and returns false.
                    try {
                        UiUtil.showToastMessage(fragmentActivity, "Feedback submission is already being processed...");
                    } catch (Exception e) { e.printStackTrace(); }
                }
        }

        // Reached for any other item, and for a tap while a submission is pending.
        Log.w(TAG, "No implementation yet for menu item: " + id);
        return false;
    }

    private void initializeVariables(View rootView) {
        fragmentActivity = getActivity();
        // Event and user come from the application object; if either is null, building the
        // references below throws and is caught, leaving any reference not yet assigned null.
        mEvent = ConferenceApplication.getInstance().getEvent();
        mFirebaseUser = ConferenceApplication.getInstance().getFirebaseUser();
        mEventFeedbackQuestions = new ArrayList<>(); /* Populate this list from Firebase Db table called "event-feedback-questions" by calling the method getFeedbackQuestions() */

        mIsSubmissionProcessing = false;
        // Created once per view; onOptionsItemSelected shows it after a successful write.
        mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null, getString(R.string.message_feedback_success));

        try {
            mEventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
            mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId(), mFirebaseUser.getUid());
        } catch (Exception e) { e.printStackTrace(); }

        // Attach the view to the recycler_view_feedback_questions RecyclerView
        mRecyclerView = rootView.findViewById(R.id.recycler_view_feedback_questions);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // relaying itself out.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity));

        // Starts with the empty list; getFeedbackQuestions later passes the loaded questions
        // through setData.
        mAdapter = new FeedbackQuestionAdapter(fragmentActivity, mEventFeedbackQuestions, mThemeUtil);
        mRecyclerView.setAdapter(mAdapter);

        // Init the progress bar
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        // The TextView that is used for displaying error messages
        mEmptyStateText = rootView.findViewById(R.id.textview_empty_state_text);
    }

    /**
     * Check if the current user has answered the feedback form for the current event.
     * This is done by using a single value event listener on the participant's feedback responses.
     * Only show EventFeedback page if no entry exists.
     */
    private void isFeedbackAlreadyAnswered() {
        mProgressBar.setVisibility(View.VISIBLE);

        // A null reference means initializeVariables could not build it, so the no-feedback
        // message is shown instead of a read.
        if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
            mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());

                        // Any child under the participant's node counts as a submitted form, since
                        // submission writes one child per question.
                        if (dataSnapshot.getChildrenCount() == 0) {
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                            getFeedbackQuestions();
                        } else {
                            Log.i(TAG, "Feedback has already been answered by the user.");

                            try {
                                mProgressBar.setVisibility(View.GONE);
                                mEmptyStateText.setVisibility(View.VISIBLE);
                                mEmptyStateText.setText("Your evaluation has already been submitted.");
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    } else {
                        // A null snapshot is treated like an empty one and loads the questions.
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        getFeedbackQuestions();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to db", databaseError.toException());

                    mEmptyStateText.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mEmptyStateText.setText(getString(R.string.message_no_feedback_available));
                }
            });
        } else {
            mProgressBar.setVisibility(View.GONE);
            mEmptyStateText.setVisibility(View.VISIBLE);
            mEmptyStateText.setText(getString(R.string.message_no_feedback_available));
        }
    }

    private void runTransaction() {
        try {
            // The path event-analytics/<event id>/feedback-form-responses/android holds a single
            // counter, and the transaction keeps concurrent increments from overwriting each
            // other. The event id here comes from preferences, while the references in
            // initializeVariables use the application's event.
            FirebaseDatabase.getInstance().getReference()
                    .child("event-analytics")
                    .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                    .child("feedback-form-responses")
                    .child("android")
                    .runTransaction(new Transaction.Handler() {

                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData == null) return Transaction.success(mutableData);

                            long feedbackResponseCount = 0;

                            // A missing counter counts from 0, so the first response stores 1 and
                            // a stored 4 becomes 5.
                            if (mutableData.getValue() != null) {
                                feedbackResponseCount = (long) mutableData.getValue();
                            }

                            mutableData.setValue(feedbackResponseCount + 1);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        }
                    });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Function that gets feedback questions from the Firebase Database
     */
    public void getFeedbackQuestions() {
        Log.d(TAG, "Retrieving feedback questions");
        // Expects onCreateOptionsMenu to have set mSubmitMenuButton; making the item visible here
        // is what allows the form to be submitted.
        mSubmitMenuButton.setVisible(true);

        if (mEventFeedbackQuestionsDatabaseReference != null) {

            // Keep data synced - useful for responsiveness
            mEventFeedbackQuestionsDatabaseReference.keepSynced(true);

            // Ordering by created_at_timestamp makes getChildren() below go through the questions
            // in ascending creation time, which becomes their order in the form.
            mEventFeedbackQuestionsDatabaseReference.orderByChild("created_at_timestamp").addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i(TAG, "Request successful");

                    if (dataSnapshot != null) {
                        Log.i(TAG, "event-feedback-questions table exists");
                        Log.d(TAG, "Number of children: " + dataSnapshot.getChildrenCount());

                        // An empty node triggers the fallback, which notifies the host; the code
                        // below still runs and sets an empty list on the adapter.
                        if (dataSnapshot.getChildrenCount() <= 0) {
                            noFeedbackQuestionsFallback();
                        }

                        // Each load replaces the field with a new list, and the adapter receives
                        // that list through setData.
                        mEventFeedbackQuestions = new ArrayList<>();

                        // Store each EventFeedbackQuestion item
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            // Each child snapshot becomes one question through the
                            // EventFeedbackQuestion constructor.
                            EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(data);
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
     * Shows a toast, then reports to the host as if the form had been submitted; a getString
     * failure on a detached fragment is caught, so the callback still runs.
     */
    private void noFeedbackQuestionsFallback() {
        try {
            UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_no_feedback_questions));
        } catch (Exception e) { e.printStackTrace(); }
        mCallback.onFeedbackFormSubmitted();
    }

    @Override
    public void onCountdownFinish() {
        mCallback.onFeedbackFormSubmitted();
    }

    /**
     * Implemented by the host activity; onAttach enforces this with a cast.
     */
    public interface OnFeedbackFormSubmittedListener {

        void onFeedbackFormSubmitted();
    }
}
