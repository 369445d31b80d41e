/*
 * Lets the user browse the current event's sessions for one keyword chosen during welcome setup,
 * and join or leave them. onCreate reads the chosen keyword and the master keyword list from the
 * intent, then starts a chain of single-value Realtime Database reads: the session-to-keyword map,
 * then the event's sessions (with keyword ids resolved to names), then the event's speaker list,
 * then each speaker's user record one after another. The session list is only built in updateUI
 * once that chain ends. Only then is a live child listener attached to the user's participant
 * sessions to mark rows joined or not. Joining and leaving go through two confirmation dialogs
 * that report back through onPositivePressed and onNegativePressed, with mSessionToProcess holding
 * the tapped session in between.
 */
package com.dorvanor.conference.pic.activities.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.SessionKeywordAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Both confirmation dialogs call back into this activity, which tells them apart by checking which
 * one is currently added.
 */
public class ProfileSessionsSetupActivity extends AppCompatActivity implements CustomDialog.CustomDialogCallbacks {
    private static final String TAG = ProfileSessionsSetupActivity.class.getSimpleName();

    /**
     * String concatenation uses Package.toString(), so the key reads "package
     * com.dorvanor.conference.pic.chosenKeyword". Put and get use the same constant, so the
     * key still matches.
     */
    public static final String EXTRA_CHOSEN_KEYWORD = ConferenceApplication.class.getPackage() +
            ".chosenKeyword";
    /**
     * The keyword list travels as a parcelable array list and is the only table used to turn
     * session keyword ids into display names.
     */
    public static final String EXTRA_KEYWORDS = ConferenceApplication.class.getPackage() +
            ".keywords";

    private Button mSkipButton;
    private Button mNextButton;
    /**
     * Its name is used both as the toolbar title and as the filter string given to the adapter.
     */
    private Keyword mKeywordChosen;
    private TextView mToolbarNormalTitleText;

    private Toolbar mToolbar;
    private Context mContext;
    private RecyclerView mSessionsRecyclerView;
    private CustomDialog mJoinDialog;
    private CustomDialog mUnjoinDialog;
    private SessionKeywordAdapter mSessionKeywordAdapter;
    private Event mEvent;
    /**
     * Replaced wholesale when sessions are read; the adapter gets a filtered list holding the same
     * Session objects, so speakers set on them later are visible to the adapter.
     */
    private ArrayList<Session> mSessions;
    private DatabaseReference mDatabase;
    private DatabaseReference mEventSessionsDatabaseReference;
    private DatabaseReference mEventParticipantSessionsDatabaseReference;
    private DatabaseReference mSpeakerListDatabaseReference;
    private ProgressBar mProgressBar;
    /**
     * Set when a join button is tapped and read by the dialog callbacks and by join or unjoin;
     * only one session is pending at a time, and a new tap replaces it.
     */
    private Session mSessionToProcess;
    private SwipeRefreshLayout mSessionsSwipeRefreshLayout;
    /**
     * Maps a session id to its keyword ids; it must be filled before the session read runs, which
     * the call order guarantees.
     */
    private HashMap<String, ArrayList<String>> mSessionKeywords;
    private ArrayList<Keyword> mKeywords;
    private TextView mEmptyStateText;
    /**
     * Reused first for the event's speaker list and then for each speaker's user record, so the
     * listener attached to it can be removed before the next one is attached.
     */
    private DatabaseReference mEventSessionSpeakersQuery;
    private ArrayList<Speaker> mSpeakerList;
    /**
     * Always holds the listener currently attached to mEventSessionSpeakersQuery.
     */
    private ValueEventListener mGetAllSpeakerEventListener;
    /**
     * Stays null until the adapter exists, so onDestroy only removes it when it was attached.
     */
    private ChildEventListener mParticipantSessionsListener;

    /**
     * Both extras must be parcelable; onCreate dereferences the chosen keyword straight away, so
     * launching without it throws.
     */
    public static Intent newIntent(Context context, Keyword keywordChosen,
                                   ArrayList<Keyword> keywords) {
        Intent intent = new Intent(context, ProfileSessionsSetupActivity.class);
        intent.putExtra(EXTRA_CHOSEN_KEYWORD, keywordChosen);
        intent.putExtra(EXTRA_KEYWORDS, keywords);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_sessions_setup);

        // retrieve passed intent data
        Bundle bundle = getIntent().getExtras();
        mKeywordChosen = bundle.getParcelable(EXTRA_CHOSEN_KEYWORD);
        mKeywords = bundle.getParcelableArrayList(EXTRA_KEYWORDS);
        Log.d(TAG, "Chosen keyword: " + mKeywordChosen.toString());


        mContext = ProfileSessionsSetupActivity.this;
        mSessions = new ArrayList<>();
        // Must be non-null, because its event id is used to build every database path below.
        mEvent = ConferenceApplication.getInstance().getEvent();

        // Each dialog is created once per activity instance and reused for every tap.
        mJoinDialog = CustomDialog.newInstance(getString(R.string.title_join_session),
                getString(R.string.message_join_session_dialog), getString(R.string.label_no_thanks),
                getString(R.string.label_join));

        mUnjoinDialog = CustomDialog.newInstance(getString(R.string.title_unjoin_session),
                getString(R.string.message_unjoin_session_dialog), getString(R.string.label_cancel),
                getString(R.string.label_unjoin));

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mEventSessionsDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-sessions");

        // Points at event-participant-sessions/{eventId}/{uid}; a signed-in user is required,
        // since getCurrentUser() is dereferenced.
        mEventParticipantSessionsDatabaseReference = FirebaseDatabase.getInstance()
                .getReference().child("event-participant-sessions").child(mEvent.getEventId())
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        // The cast holds because mContext is this activity.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);

        mToolbarNormalTitleText = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarNormalTitleText.setText(mKeywordChosen.getName());

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                AnimationUtil.slideToRightTransition((AppCompatActivity) mContext);
            }
        });

        mSkipButton = (Button) findViewById(R.id.button_skip);
        mSkipButton.setVisibility(View.GONE);

        // This screen closes the welcome flow, so the skip button is hidden and the next button
        // reads as done.
        mNextButton = (Button) findViewById(R.id.button_next);
        mNextButton.setText(R.string.label_done);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing the preference before opening the dashboard marks the welcome pages as
                // seen.
                ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                Intent intent = DashboardActivity.newIntent(mContext);
                startActivity(intent);
            }
        });

        mSessionsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_sessions);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mEmptyStateText = (TextView) findViewById(R.id.textview_empty_state_text);

        // Starts the load chain; the progress bar shown there stays up until the chain ends or one
        // of its reads is cancelled.
        getEventSessionKeywords();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing with state loss avoids a fragment transaction failing after the activity
        // state is saved; mSessionToProcess is kept.
        if(mUnjoinDialog != null && mUnjoinDialog.isAdded() && mUnjoinDialog.isVisible()) {
            mUnjoinDialog.dismissAllowingStateLoss();
        }

        if(mJoinDialog != null && mJoinDialog.isAdded() && mJoinDialog.isVisible()) {
            mJoinDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener exists only if updateUI got as far as building the adapter.
        if (mParticipantSessionsListener != null) {
            mEventParticipantSessionsDatabaseReference.removeEventListener(mParticipantSessionsListener);
        }
    }

    /**
     * Expects children shaped sessionId -> {keywordId: true}, and keeps only the keys; for example
     * {"s1": {"k2": true, "k5": true}} becomes s1 -> [k2, k5]. keepSynced keeps the local cache
     * current, while the single-value listener fires once.
     */
    private void getEventSessionKeywords() {
        mProgressBar.setVisibility(View.VISIBLE);
        Query query = DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mEvent.getEventId());

        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Retrieved session keywords snapshot: " + dataSnapshot.toString());
                mSessionKeywords = new HashMap<>();

                for (DataSnapshot sessionSnap: dataSnapshot.getChildren()) {
                    Log.d(TAG, "Session snapshot: " + sessionSnap.toString());
                    ArrayList<String> keywords = new ArrayList<String>();

                    for(DataSnapshot keywordsSnap: sessionSnap.getChildren()) {
                        Log.d(TAG, "Key: " + keywordsSnap.getKey() + " Value: " + keywordsSnap.getValue(Boolean.class));
                        keywords.add(keywordsSnap.getKey());
                    }

                    mSessionKeywords.put(sessionSnap.getKey(), keywords);
                }

                Log.d(TAG, "Session keywords retrieved: " + mSessionKeywords.toString());
                Log.d(TAG, "Keywords master list: " + mKeywords);

                getEventSessionsList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read stops the chain here, so no sessions are loaded.
                mProgressBar.setVisibility(View.GONE);
                Log.e(TAG, "Error in retrieving session keywords", databaseError.toException());
            }
        });
    }

    /**
     * The first call builds the adapter and starts the attendance listener; later calls only
     * reattach the same adapter.
     */
    private void updateUI() {
        if (mSessionKeywordAdapter == null) {
            mSessionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            Session.arrangeSessionsByDayAndTime(mSessions, ConferenceApplication.getInstance().getEvent());

            // Sessions without a day number are left out; for example three sessions where one has
            // no day give the adapter two rows.
            ArrayList<Session> sessionsToPass = new ArrayList<Session>();
            for(Session session: mSessions) {
                if(session.getDayNumber() != null) {
                    sessionsToPass.add(session);
                }
            }

            mSessionKeywordAdapter = new SessionKeywordAdapter(mContext, sessionsToPass,
                    mKeywordChosen.getName(),  new SessionKeywordAdapter.SessionAdapterCallbacks() {
                        @Override
                        public void onSessionClicked(Session clickedSession) {

                        }

                        @Override
                        public void onJoinButtonClicked(Session clickedSession) {
                            // When a session that is not joined is tapped, the join dialog opens
                            // and the model is marked joined at once. A cancel or a failed write
                            // then puts the row back through updateSessionAttendance. When a
                            // joined session is tapped, the unjoin dialog opens instead. The
                            // isAdded checks keep a dialog from being shown twice.
                            mSessionToProcess = clickedSession;

                            if(!mSessionToProcess.isJoined()) {
                                if(!mJoinDialog.isAdded()) {
                                    mJoinDialog.show(getSupportFragmentManager(), mJoinDialog.getTag());
                                }
                                mSessionToProcess.setJoined(true);
                            } else {
                                if(!mUnjoinDialog.isAdded()) {
                                    mUnjoinDialog.show(getSupportFragmentManager(), mUnjoinDialog.getTag());
                                }
                            }
                        }

                        @Override
                        public void onFilterLoadingComplete(int filterCount) {
                            Log.d(TAG, "Filter complete count: " + filterCount);
                            mSessionsRecyclerView.setVisibility(View.VISIBLE);
                            // A filter that matches no session shows the empty-state text over the
                            // list.
                            if(filterCount == 0) {
                                mEmptyStateText.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyStateText.setVisibility(View.GONE);
                            }
                        }
                    });

            mSessionsRecyclerView.setAdapter(mSessionKeywordAdapter);

            // Attached only here, after the adapter exists, because its callbacks use the adapter;
            // Firebase also fires onChildAdded for every child already present, so sessions the
            // user has already joined get marked at start.
            getParticipantSessionsList();
        } else {
            mSessionsRecyclerView.setAdapter(mSessionKeywordAdapter);
        }
    }

    /**
     * Reads every session of the event and fills in its keyword names by scanning mKeywords for
     * each keyword id, stopping at the first match. For example ids [k2, k5], with only k2 named
     * "Design" in the list, give ["Design"]. Ids with no match are skipped, and sessions absent
     * from the map keep an empty list.
     */
    private void getEventSessionsList() {
        Log.d(TAG, "Event received: " + mEvent.toString());
        Query query = mEventSessionsDatabaseReference.child(mEvent.getEventId());
        query.keepSynced(true);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                mSessions = new ArrayList<>();

                // build the list of sessions
                for(DataSnapshot sessionSnap: snapshot.getChildren()) {
                    Session session = sessionSnap.getValue(Session.class);
                    // The session id comes from the snapshot key, not from the stored body.
                    session.setSessionId(sessionSnap.getKey());
                    session.setKeywords(new ArrayList<String>());

                    Log.d(TAG, "Session id: " + session.getSessionId());
                    Log.d(TAG, "Session keywords: " + mSessionKeywords.toString());

                    ArrayList<String> mSessionKeywordIds = mSessionKeywords.get(session.getSessionId());

                    // this session has keywords
                    if(mSessionKeywordIds != null) {
                        Log.d(TAG, "Session keywords found: " + mSessionKeywordIds.toString());

                        for (String sessionKeywordId : mSessionKeywords.get(session.getSessionId())) {
                            for (Keyword keyword : mKeywords) {
                                if (keyword.getKeywordId().equals(sessionKeywordId)) {
                                    session.getKeywords().add(keyword.getName());
                                    break;
                                }
                            }
                        }
                    }
                    mSessions.add(session);
                }

                // Speakers are fetched only after every session is built, because the final step
                // assigns speakers to these Session objects.
                retrieveSessionSpeakers();

                Log.d(TAG, "Retrieved sessions: " + mSessions.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error in reading schedule list", databaseError.toException());
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    // chains listener callbacks so the speaker queries run one after another
    private void retrieveSessionSpeakers() {
        // The first step reads the event's speaker list and builds a Speaker from each child. A
        // non-empty list starts the per-speaker chain at index 0. An empty list goes straight to
        // setCompleteSessions, so sessions get no speaker list set.
        Log.d(TAG, "In retrieve session speakers");

        // STEP 1: get the list of all speakers
        mEventSessionSpeakersQuery = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), mEvent.getEventId());

        this.mSpeakerList = new ArrayList<>();
        this.mGetAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null) {
                    Log.d(TAG, "Speaker datasnapshot is not null");

                    for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ProfileSessionsSetupActivity.this.mSpeakerList.add(new Speaker(snapshot));
                    }

                    Log.d(TAG, "Base speaker list retrieved: " + ProfileSessionsSetupActivity.this.mSpeakerList.toString());

                    if(ProfileSessionsSetupActivity.this.mSpeakerList.size() > 0) {
                        // fetch the details of each speaker, starting with the first
                        callSpeakerDetailsListener(0);
                    } else {
                        setCompleteSessions();
                    }

                } else {
                    Log.d(TAG, "Datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                mProgressBar.setVisibility(View.GONE);
            }

        };

        mEventSessionSpeakersQuery.keepSynced(true);
        mEventSessionSpeakersQuery.addListenerForSingleValueEvent(this.mGetAllSpeakerEventListener);
    }

    // gets complete details for this speaker
    private void callSpeakerDetailsListener(final int count) {
        // remove any existing listener
        if (ProfileSessionsSetupActivity.this.mEventSessionSpeakersQuery != null && ProfileSessionsSetupActivity.this.mGetAllSpeakerEventListener != null) {
            // Removes the listener left from the previous step (the speaker-list listener on the
            // first call) before the field is reused.
            ProfileSessionsSetupActivity.this.mEventSessionSpeakersQuery.removeEventListener(ProfileSessionsSetupActivity.this.mGetAllSpeakerEventListener);
            ProfileSessionsSetupActivity.this.mEventSessionSpeakersQuery = null;
        }

        // Each step attaches one single-value listener to the user record of the speaker at count.
        // It stores that User on the speaker and then moves on to count + 1. With three speakers
        // the calls run for indexes 0, 1 and 2; after index 2, nextPosition is 3, which equals the
        // size, so the chain finishes.
        try {
            // attach new listener to specific db speaker details record
            mEventSessionSpeakersQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference((ConferenceApplication.getInstance())
                    .getRootFirebaseDatabaseReference(), ProfileSessionsSetupActivity.this.mSpeakerList.get(count).getSpeakerKey());

            mGetAllSpeakerEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        ProfileSessionsSetupActivity.this.mSpeakerList.get(count).setSpeakerUserObject(dataSnapshot.getValue(User.class));

                        // schedule next listener for querying
                        int nextPosition = count + 1;

                        // The bound check keeps count in range for every recursive call, so the
                        // catch below is not reached from these callers.
                        if (nextPosition < mSpeakerList.size()) {
                            callSpeakerDetailsListener(nextPosition);
                        } else {

                            Log.d(TAG, "Success: COMPLETE Speaker details: " + ProfileSessionsSetupActivity.this.mSpeakerList.toString());

                            // at this point no more listeners will be scheduled, the complete details will have been gotten, so load schedule now
                            updateUI();

                            // A speaker goes to every session whose id is a key in its session id
                            // map, so one speaker can appear under many sessions; the cost is
                            // sessions times speakers.
                            for(Session session: mSessions) {
                                ArrayList<Speaker> speakers = new ArrayList<Speaker>();

                                for(Speaker speaker: mSpeakerList) {
                                    if(speaker.getSessionIdList() != null) {
                                        if (speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            speakers.add(speaker);
                                        }
                                    }
                                }

                                session.setSpeakers(speakers);
                            }

                            // The adapter exists by now, so the updateUI call inside only
                            // reattaches it before the progress bar is hidden.
                            setCompleteSessions();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Speaker Detail", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Detail", "DB Error Message: " + databaseError.getMessage());

                    // schedule next listener for querying
                    int nextPosition = count + 1;

                    if (nextPosition < mSpeakerList.size()) {
                        callSpeakerDetailsListener(nextPosition);
                    } else {
                        // at this point no more listeners will be scheduled, so load schedule now
                        updateUI();
                        Log.d(TAG, "Cancelled: COMPLETE Speaker details: " + ProfileSessionsSetupActivity.this.mSpeakerList.toString());
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            };

            mEventSessionSpeakersQuery.keepSynced(true);
            mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void setCompleteSessions() {
        // When the speaker list was empty, this is the first call and so it builds the adapter.
        updateUI();

        Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
        Log.d(TAG, "COMPLETE Session size: " + mSessions.size());

        mProgressBar.setVisibility(View.GONE);
    }

    private void getParticipantSessionsList() {
        // Child keys under the user's participant node are session ids: an added child marks that
        // row joined, and a removed one marks it not joined. Changes and moves are ignored.
        mParticipantSessionsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                Log.d(TAG, "Participant session joined: " + dataSnapshot.getKey());
                mSessionKeywordAdapter.updateSessionAttendance(dataSnapshot.getKey(), true);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Participant session unjoined: " + dataSnapshot.getKey());
                mSessionKeywordAdapter.updateSessionAttendance(dataSnapshot.getKey(), false);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error in retrieving child update", databaseError.toException());
            }
        };
        mEventParticipantSessionsDatabaseReference.addChildEventListener(mParticipantSessionsListener);
    }

    @Override
    public void onNegativePressed() {
        // Redraws the list first, then corrects the row of the pending session; before any tap,
        // only the redraw happens.
        mSessionKeywordAdapter.notifyDataSetChanged();

        if(mSessionToProcess != null) {
            // A cancelled join shows the row as not joined, and a cancelled unjoin keeps it
            // joined.
            mSessionKeywordAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), mUnjoinDialog.isAdded());
        }
    }

    @Override
    public void onPositivePressed() {
        // The action follows whichever dialog is currently added; if neither is, nothing is
        // written.
        if(mJoinDialog.isAdded()) {
            Log.d(TAG, "Joining session: " + mSessionToProcess.toString());
            joinSession();
        } else if(mUnjoinDialog.isAdded()) {
            Log.d(TAG, "Unjoining session: " + mSessionToProcess.toString());
            unjoinSession();
        }
    }

    private void joinSession() {
        // Writes under event-session-participants/{eventId}/{sessionId}/{uid}, which again
        // requires a signed-in user.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("event-session-participants").child(mEvent.getEventId())
                .child(mSessionToProcess.getSessionId()).child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        Map<String, Object> fields = new HashMap<String, Object>();

        fields.put("type", "reserved");

        // updateChildren sets only the type field and leaves other fields at that node alone. Any
        // error shows the max-seats message and puts the row back to not joined. The callback runs
        // asynchronously, after the log line below.
        ref.updateChildren(fields, new DatabaseReference.CompletionListener() {

            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    Log.d(TAG, "Success: " + ref.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", error.toException());

                    try {
                        UiUtil.showToastMessage(mContext, getString(R.string.error_message_max_seats_reached));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(mSessionKeywordAdapter != null) {
                        mSessionKeywordAdapter.notifyDataSetChanged();
                        mSessionKeywordAdapter.updateSessionAttendance(mSessionToProcess.getSessionId(), false);
                    }
                }
            }
        });

        Log.d(TAG, "Database reference: " + ref.getKey());
    }

    private void unjoinSession() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("event-session-participants").child(mEvent.getEventId())
                .child(mSessionToProcess.getSessionId()).child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        Map<String, Object> fields = new HashMap<String, Object>();

        // setValue replaces the whole node with a map whose only field is null, so no data is left
        // at that path; removing it fires onChildRemoved only where the participant-sessions list
        // is updated from it.
        fields.put("type", null);

        ref.setValue(fields, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // The outcome is only logged; the row state comes from the attendance listener.
                if (error == null) {
                    Log.d(TAG, "Success: " + ref.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", error.toException());
                }
            }
        });

        Log.d(TAG, "Database reference: " + ref.getKey());
    }
}
