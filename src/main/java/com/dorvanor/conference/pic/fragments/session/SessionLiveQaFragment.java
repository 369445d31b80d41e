/*
 * Shows a session's live questions and keeps them in step with the Firebase Realtime Database.
 * onCreateView builds the database references and child listeners for the questions and for the
 * current user's participant node; onStart attaches them and onStop detaches them. Each added or
 * changed question passes through two one-shot reads: first the user's like entry
 * (checkLikedStatus), then the author (callUserDetailsListener). Only then does it replace any
 * earlier copy in eventSessionQuestions, after which the list is re-sorted by likes and handed to
 * the adapter. Participation state is shared with the parent SessionDetailsFragment and gates
 * liking and writing questions.
 */
package com.dorvanor.conference.pic.fragments.session;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.SessionLiveQuestionsAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.EventSessionQuestion;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;

/**
 * Implements the adapter's interaction callbacks, so like and unlike taps on rows come back to
 * likeQuestion and unlikeQuestion here.
 */
public class SessionLiveQaFragment extends ThemedFragment implements SessionLiveQuestionsAdapter.OnQuestionInteractionCallbacks {

    /**
     * Request code passed to startActivityForResult when the write-question button opens
     * WriteQuestionActivity.
     */
    public static final int REQUEST_CODE_WRITE_QUESTION = 1;

    private static final String TAG = SessionLiveQaFragment.class.getSimpleName();
    
    /**
     * Bundle key under which newInstance stores the Session parcelable and onCreate reads it back.
     */
    private static final String ARG_SESSION = "session";

    /**
     * Starts from the parent SessionDetailsFragment's state, the one its like buttons read; the
     * participants listener then sets it from "logs" and copies it back to the parent.
     */
    private boolean isUserParticipating;

    private Event event;
    
    private Session session;

    private DatabaseReference eventSessionQuestionsDatabaseReference;

    private TextView writeQuestionButtonText;

    private RecyclerView sessionQuestionsRecyclerView;

    private SessionLiveQuestionsAdapter eventSessionAdapter;

    /**
     * Working list of shown questions. It holds at most one entry per question id, because
     * callUserDetailsListener drops the earlier copy before appending.
     */
    private ArrayList<EventSessionQuestion> eventSessionQuestions;

    /**
     * Ids deleted by onChildRemoved. An author read that finishes after the deletion checks this
     * set, so the question is not put back; onChildAdded clears the id if the question reappears.
     */
    private HashSet<String> removedQuestionIds = new HashSet<>();

    /**
     * Built in onCreateView, attached in onStart and removed in onStop.
     */
    private ChildEventListener eventSessionQuestionsChildListener;

    /**
     * Watches the current user's participant node; only its "logs" child changes
     * isUserParticipating.
     */
    private ChildEventListener eventSessionParticipantsChildListener;

    /**
     * Like entries are stored per question id, then per user uid; likeQuestion writes true and
     * unlikeQuestion deletes the entry.
     */
    private DatabaseReference eventSessionQuestionLikesDatabaseReference;

    private ChildEventListener eventSessionQuestionLikesChildListener;

    /**
     * Scoped to this event, this session and the signed-in user's uid.
     */
    private DatabaseReference eventSessionParticipantsDatabaseReference;

    public SessionLiveQaFragment() {
    }

    /**
     * Creates a new instance of this fragment for the given session.
     *
     * @param session the session whose questions are shown
     * @return A new instance of fragment SessionLiveQaFragment.
     */
    public static SessionLiveQaFragment newInstance(Session session) {
        // The session travels in the arguments bundle, which the framework restores with the
        // fragment, rather than through a constructor.
        SessionLiveQaFragment fragment = new SessionLiveQaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance always sets arguments; without them session stays null.
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The event comes from the application object each time a view is created.
        event = ConferenceApplication.getInstance().getEvent();

        // A fresh list for every view; the adapter receives it through setData.
        eventSessionQuestions = new ArrayList<>();

        eventSessionParticipantsDatabaseReference = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                event.getEventId(), session.getSessionId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());

        eventSessionParticipantsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child added: " + dataSnapshot.toString());
                // The key match ignores case, and any child other than "logs" under the user's
                // node leaves the flag as it was.
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child changed: " + dataSnapshot.toString());
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    // A change to "logs" still means the entry exists, so participation stays true
                    // and is copied to the parent again.
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Child removed: " + dataSnapshot.toString());
                // Removing "logs" clears participation here and in the parent, which also disables
                // liking.
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = false;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        eventSessionQuestionsDatabaseReference = DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                event.getEventId(), session.getSessionId());
        // keepSynced keeps the local cache of this node current even while no listener is
        // attached.
        eventSessionQuestionsDatabaseReference.keepSynced(true);

        eventSessionQuestionsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child added: " + dataSnapshot.toString());
                // A question that comes back after a removal must be able to publish again, so its
                // id leaves the removed set.
                removedQuestionIds.remove(dataSnapshot.getKey());

                // The snapshot's key is not part of its value, so the id is copied in; all
                // matching and like paths use it.
                EventSessionQuestion actualEventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                actualEventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                // The question is not shown yet; it reaches the list only after the like and
                // author reads complete.
                checkLikedStatus(actualEventSessionQuestion);
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                // Changes go through the same chain as additions; callUserDetailsListener replaces
                // the old copy by id.
                EventSessionQuestion actualEventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                actualEventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                checkLikedStatus(actualEventSessionQuestion);
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Child removed: " + dataSnapshot.toString());

                // The local copy is removed at once by id, and the id is then recorded so an
                // in-flight read for it is discarded.
                EventSessionQuestion actualEventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                actualEventSessionQuestion.setQuestionId(dataSnapshot.getKey());
                for (int i = 0; i < eventSessionQuestions.size(); i++) {
                    if (actualEventSessionQuestion.getQuestionId().equals(eventSessionQuestions.get(i).getQuestionId())) {
                        eventSessionQuestions.remove(i);
                        break;
                    }
                }
                removedQuestionIds.add(actualEventSessionQuestion.getQuestionId());
                // The adapter is told to drop this one question instead of being handed the whole
                // list again.
                eventSessionAdapter.removeData(actualEventSessionQuestion);

            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        eventSessionQuestionLikesDatabaseReference = DatabaseTablesHelper.getEventSessionQuestionLikesDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                event.getEventId(), session.getSessionId());
        // The likes root is kept synced so the per-question like reads in checkLikedStatus can be
        // answered from the local cache.
        eventSessionQuestionLikesDatabaseReference.keepSynced(true);

        View rootView = inflater.inflate(R.layout.fragment_session_live_qa, container, false);

        writeQuestionButtonText = (TextView) rootView.findViewById(R.id.text_write_question_button);
        writeQuestionButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writing is allowed if the user participates, or if the session is both open to
                // all and ratable. For example, a non-participant with isOpenToAll true but
                // isRatable false gets the toast.
                if (!isUserParticipating && (!session.isOpenToAll() || !session.isRatable())) {
                    // getString throws if the fragment is not attached; the catch keeps the click
                    // from crashing.
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_prohibited_interaction_session));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = WriteQuestionActivity.newIntent(getContext(), session);
                    // The transition is applied after the activity starts so it animates that
                    // switch.
                    startActivityForResult(intent, REQUEST_CODE_WRITE_QUESTION);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) getActivity());
                }
            }
        });

        sessionQuestionsRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_session_questions);
        sessionQuestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the parent fragment and this fragment, which receives its like and
        // unlike callbacks.
        eventSessionAdapter = new SessionLiveQuestionsAdapter(getContext(), getParentFragment(), this, mThemeUtil);
        sessionQuestionsRecyclerView.setAdapter(eventSessionAdapter);

        // Seeds the flag from the parent before any database event arrives; the participants
        // listener overrides it later.
        checkIfUserIsParticipating();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // References and listeners are set in onCreateView; the checks skip attaching when onStart
        // runs without them.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.addChildEventListener(eventSessionQuestionsChildListener);
        }

        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.addChildEventListener(eventSessionParticipantsChildListener);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Both child listeners are detached once the fragment stops, so no list or participation
        // updates arrive while it is stopped. They are attached again in onStart.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.removeEventListener(eventSessionQuestionsChildListener);
        }

        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.removeEventListener(eventSessionParticipantsChildListener);
        }

    }

    private void checkIfUserIsParticipating() {
        // When the parent is missing or of another type, the flag keeps its current value.
        if (getParentFragment() instanceof SessionDetailsFragment) {
            isUserParticipating = ((SessionDetailsFragment) getParentFragment()).isUserParticipating;
        }
    }

    /**
     * Reads the current user's like entry for the given question, marks the question as liked
     * or not liked accordingly and then loads the question's author.
     *
     * @param actualEventSessionQuestion the question to check
     */
    private void checkLikedStatus(final EventSessionQuestion actualEventSessionQuestion) {

        // Path is likes/<questionId>/<current uid>; the entry exists only while this user likes
        // the question.
        Query eventSessionQuestionLikedByUserReference = eventSessionQuestionLikesDatabaseReference.child(actualEventSessionQuestion.getQuestionId()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

        eventSessionQuestionLikedByUserReference.keepSynced(true);

        // The like state is read once per add or change event, not watched continuously.
        eventSessionQuestionLikedByUserReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null) {
                    Log.d(TAG, "Received like list: " + dataSnapshot.toString());
                    // Any stored value counts as liked, and an absent entry comes back as null,
                    // meaning not liked. unlikeQuestion deletes the entry by writing null.
                    Boolean liked = dataSnapshot.getValue(Boolean.class);
                    if (liked != null) {
                        Log.d(TAG, "User liked");
                        actualEventSessionQuestion.setLiked(true);
                    } else {
                        Log.d(TAG, "User did not like");
                        actualEventSessionQuestion.setLiked(false);
                    }
                    // The author is loaded only after the like flag is set, so the published
                    // question carries both.
                    callUserDetailsListener(actualEventSessionQuestion);
                } else {
                    Log.w(TAG, "event-session-question-likes datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
            }
        });

    }

    private void callUserDetailsListener(final EventSessionQuestion actualEventSessionQuestion) {
        // The author is looked up by the question's askedBy id.
        Query userDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), actualEventSessionQuestion.getAskedBy());

        userDetailsQuery.keepSynced(true);

        userDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If the question was removed while the two reads were in flight, for example
                // added and then deleted before this reply, its id is in removedQuestionIds and
                // nothing is published.
                if (dataSnapshot != null && !removedQuestionIds.contains(actualEventSessionQuestion.getQuestionId())) {

                    User actualUser = dataSnapshot.getValue(User.class);

                    actualEventSessionQuestion.setAuthor(actualUser);

                    // Replace any previous copy of this question
                    for (int i = 0; i < eventSessionQuestions.size(); i++) {
                        if (actualEventSessionQuestion.getQuestionId().equals(eventSessionQuestions.get(i).getQuestionId())) {
                            eventSessionQuestions.remove(i);
                            break;
                        }
                    }

                    // The question is appended at the end; its final position comes from the sort
                    // that follows.
                    eventSessionQuestions.add(actualEventSessionQuestion);

                    // Re-sorting on every arrival keeps the most-liked questions on top as answers
                    // come in.
                    sortByNumberOfLikes();

                    // The whole list is passed to the adapter after each update.
                    eventSessionAdapter.setData(eventSessionQuestions);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
            }
        });

    }

    /**
     * Sorts eventSessionQuestions by creation timestamp, newest first.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                @Override
                public int compare(EventSessionQuestion one, EventSessionQuestion other) {

                    // A null question or a missing timestamp compares equal, and Collections.sort
                    // is stable, so such entries keep their relative order.
                    if (one != null && other != null) {

                        if (one.getCreatedAtTimestamp() != null && other.getCreatedAtTimestamp() != null) {
                            // The arguments are compared in reverse, so a later timestamp sorts
                            // first and the newest question comes first.
                            return other.getCreatedAtTimestamp().compareTo(one.getCreatedAtTimestamp());
                        }
                    }

                    return 0;

                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts in descending order of like count. With 5 and 2 likes, compare returns 2.compareTo(5)
     * = -1, so the 5-like question goes first. The sort is stable, so equal counts keep their list
     * order and a newly appended question goes after its ties.
     */
    private void sortByNumberOfLikes() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {

                @Override
                public int compare(EventSessionQuestion one, EventSessionQuestion other) {
                    Integer oneLikes = one.getTotalLikes();
                    Integer otherLikes = other.getTotalLikes();

                    return otherLikes.compareTo(oneLikes);
                }
            });

        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void likeQuestion(EventSessionQuestion eventSessionQuestion) {

        // Liking requires confirmed participation only; the open-to-all exception on the write
        // button does not apply here.
        if (isUserParticipating) {
            // Writes true under the question id and the user's uid; the outcome is only logged,
            // and the list is not changed here.
            eventSessionQuestionLikesDatabaseReference
                    .child(eventSessionQuestion.getQuestionId())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .setValue(true, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.i(TAG, "Successfully liked question");
                            } else {
                                Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                            }
                        }
                    });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void unlikeQuestion(EventSessionQuestion eventSessionQuestion) {

        // Unliking has the same participation gate as liking.
        if (isUserParticipating) {
            // Writing null deletes the user's like entry, which checkLikedStatus then reads as not
            // liked.
            eventSessionQuestionLikesDatabaseReference
                    .child(eventSessionQuestion.getQuestionId())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .setValue(null, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.i(TAG, "Successfully unliked question");
                            } else {
                                Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                            }
                        }
                    });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Propagates the participation state to the parent {@link SessionDetailsFragment}.
     * @param isUserParticipating whether the user is participating in the session
     */
    private void updateUserParticipationState(boolean isUserParticipating) {
        // A null parent fails the instanceof test as well, so only the warning is logged.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SessionDetailsFragment) {
            ((SessionDetailsFragment) parentFragment).isUserParticipating = isUserParticipating;
        } else {
            Log.w(TAG, "Failed to update parent fragment isUserParticipating field");
        }
    }

}
