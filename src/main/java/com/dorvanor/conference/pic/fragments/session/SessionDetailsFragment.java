/*
 * Shows one conference session's title, track label, rating and a tabbed pager of detail pages,
 * and lets the user reserve or release a seat through confirmation dialogs backed by Firebase
 * Realtime Database. The session and the full session list arrive as fragment arguments, and the
 * list is used only to check for time conflicts before a dialog opens. A join or unjoin write does
 * not touch the button itself: a child listener on the user's participant-sessions node, attached
 * in onResume and removed in onStop, flips the joined flag, swaps the button image and hides the
 * progress bar. Each onStart rebuilds the pager and increments an Android view counter by
 * transaction, while the selected tab survives pause and recreation through onPause,
 * onSaveInstanceState and onResume.
 */
package com.dorvanor.conference.pic.fragments.session;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.SessionDetailsPageAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Track;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SessionDetailsFragment extends ThemedFragment implements CustomDialog.CustomDialogCallbacks {
    //region declaration
    public boolean isUserParticipating = false;
    private static final String ARG_SESSION = "session";
    private static final String ARG_SESSION_LIST = "sessionList";
    private static final String TAG = "SessionDetailsFragment";
    private static final String STATE_CURRENT_TAB_POSITION = "currentTabSelected";
    private Session session;
    private ArrayList<Session> sessionList;
    private Button addToCalendarButton;
    private ImageButton joinSessionImageButton;
    private ChildEventListener eventParticipantSessionChildEventListener;
    private SessionDetailsPageAdapter sessionDetailsPageAdapter;
    private Event event;
    private DatabaseReference eventParticipantSessionsDatabaseReference;
    private TabLayout tabLayout;
    private RatingBar sessionRatingBar;
    private LinearLayout sessionRatingLinearLayout;
    private TextView sessionName , sessionTagName;
    private TextView sessionRatingCount;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private FragmentActivity fragmentActivity;
    private CustomDialog joinDialog;
    private CustomDialog unjoinDialog;
    /**
     * Pager position to restore; -1 means no position has been recorded, and onResume then skips
     * the restore.
     */
    private int currentTabSelected = -1;
    /**
     * Kept in a field so setupViewPager can remove the previous listener before adding a new one.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    //endregion

    public SessionDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the session and the list into the arguments bundle so they survive fragment
     * recreation; onCreate unpacks them into the fields.
     */
    public static SessionDetailsFragment newInstance(Session session,ArrayList<Session> sessionList) {
        SessionDetailsFragment fragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        args.putParcelableArrayList(ARG_SESSION_LIST,sessionList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"In onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
            sessionList = getArguments().getParcelableArrayList(ARG_SESSION_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_details, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(),"",false);
        // The application's event supplies the track list here and the event id for the database
        // paths built later in this class.
        event = ConferenceApplication.getInstance().getEvent();
        fragmentActivity = getActivity();
        // Both dialogs are built up front; onPositivePressed later tells them apart by which one
        // is currently added to the fragment manager.
        joinDialog = CustomDialog.newInstance(
                getString(R.string.title_join_session),
                getString(R.string.message_join_session_dialog),
                getString(R.string.label_no_thanks),
                getString(R.string.label_join));
        unjoinDialog = CustomDialog.newInstance(
                getString(R.string.title_unjoin_session),
                getString(R.string.message_unjoin_session_dialog),
                getString(R.string.label_cancel),
                getString(R.string.label_unjoin));

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        addToCalendarButton = (Button) view.findViewById(R.id.button_add_to_calendar);
        sessionName = (TextView) view.findViewById(R.id.text_session_name);
        sessionName.setText(session.getTitle());
        sessionTagName = (TextView) view.findViewById(R.id.text_session_tag);
        addToCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a calendar insert intent prefilled with the session's start and end
                // timestamps, title, description and venue, and hands it to whatever calendar app
                // handles it.
                Intent calIntent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.getStartTimestamp())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.getEndTimestamp())
                        .putExtra(CalendarContract.Events.TITLE, session.getTitle())
                        .putExtra(CalendarContract.Events.DESCRIPTION, session.getDescription())
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, session.getVenue());
                fragmentActivity.startActivity(calIntent);
            }
        });
        // With no tracks on the event there is nothing to match, so the tag label is hidden
        // outright.
        if (event.getEventTracks() == null || event.getEventTracks().isEmpty()) {
                sessionTagName.setVisibility(View.GONE);
        } else {
            // Stops at the first track whose id equals the session's track id. If the session has
            // no track id, the label is hidden on each pass and the loop runs to the end; if no
            // track matches, the label keeps its inflated text and visibility.
            for (Track track : event.getEventTracks()) {
                if (session.getEventTrackId() == null){
                    //Tag is not added to session
                    sessionTagName.setVisibility(View.GONE);
                }
                else if (session.getEventTrackId().equals(track.getTrackId())) {
                    if (track.getName() == null || track.getName().isEmpty()) {
                        sessionTagName.setVisibility(View.GONE);
                    } else {
                        sessionTagName.setText(track.getName());
                        // Color.parseColor throws on a null or malformed colour code. A bad track
                        // colour is caught and the label keeps its inflated background.
                        try {
                            sessionTagName.setBackgroundColor(Color.parseColor(track.getColorCode()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
        sessionRatingLinearLayout = (LinearLayout) view.findViewById(R.id.linear_layout_session_rating);
        sessionRatingBar = (RatingBar) view.findViewById(R.id.rating_bar_session);
        sessionRatingCount = (TextView) view.findViewById(R.id.text_session_rating_count);
        // Non-ratable sessions hide the whole rating row; ratable ones show the stored average and
        // the review count formatted through format_total_reviews in the default locale.
        if(session.isRatable()){
            sessionRatingBar.setRating((float) session.getAverageRating());
            sessionRatingCount.setText(String.format(Locale.getDefault(), getString(R.string.format_total_reviews), session.getTotalReviews()));
        }else{
            sessionRatingLinearLayout.setVisibility(View.GONE);
        }

        joinSessionImageButton = (ImageButton) view.findViewById(R.id.image_button_join_session);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
      //Check user is enable my agenda feature
        if (!session.isOpenToAll() && ConstantsHelper.getPrefsMyAgendaEnabled(fragmentActivity)) {
            // The starting image comes from the joined flag in the arguments; the listener
            // attached in onResume then corrects it from the database.
            updateJoinButtonUi(session.isJoined());

            joinSessionImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //check whether there are other sessions with overlapping time
                        if(!Session.isSessionConflict(session,sessionList)){
                            if(!Session.isSessionJoiningPeriodExpired(session)){
                                if (session.isJoined()) {
                                    // The isAdded guard stops a second tap from showing the same
                                    // dialog twice; show can throw once the fragment's state has
                                    // been saved, and that is caught and logged.
                                    if (!unjoinDialog.isAdded()) {
                                        try {
                                            unjoinDialog.show(getChildFragmentManager(), unjoinDialog.getTag());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    if (!joinDialog.isAdded()) {
                                        try {
                                            joinDialog.show(getChildFragmentManager(), joinDialog.getTag());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // The spinner is shown as soon as a dialog is requested and stays
                                // until the user cancels, the listener sees the join state change,
                                // a write fails, or onStop dismisses the dialog.
                                progressBar.setVisibility(View.VISIBLE);
                            }else{
                                try {
                                    UiUtil.showToastMessage(getContext(),getActivity().getString(R.string.error_message_session_joining_expired));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }else{
                            try {
                                UiUtil.showToastMessage(getContext(),getActivity().getString(R.string.error_message_session_time_conflict));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                }
            });
        } else {
            joinSessionImageButton.setVisibility(View.GONE);
            isUserParticipating = session.isRatable();
        }

        return view;
    }

    /**
     * One-off read of this session's node that copies only averageRating and totalReviews into the
     * held session and redraws the rating row; other fields of the snapshot are discarded.
     * keepSynced(true) keeps this location cached and synced locally.
     */
    public void getSessionList(){
        Query sessionDetailsQuery = DatabaseTablesHelper.getEventSessionsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId()).child(session.getSessionId());
        sessionDetailsQuery.keepSynced(true);
        sessionDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "Session Details are: " + dataSnapshot.toString());
                if(dataSnapshot.exists()) {
                    // The fresh copy shadows the field, which is why the held session is reached
                    // through SessionDetailsFragment.this below.
                    Session session = dataSnapshot.getValue(Session.class);
                    session.setSessionId(dataSnapshot.getKey());
                    SessionDetailsFragment.this.session.setAverageRating(session.getAverageRating());
                    SessionDetailsFragment.this.session.setTotalReviews(session.getTotalReviews());
                    sessionRatingBar.setRating((float) SessionDetailsFragment.this.session.getAverageRating());
                    sessionRatingCount.setText(String.format(Locale.getDefault(), getString(R.string.format_total_reviews), SessionDetailsFragment.this.session.getTotalReviews()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error in reading session list", databaseError.toException());
            }
        });
    }
    /**
     * Selected state and drawable both follow the joined flag: the yellow unjoin image when
     * joined, the purple join image when not. If loading the drawable throws, for example with no
     * context, the error is logged and the old image stays.
     */
    private void updateJoinButtonUi(boolean isJoined) {
        joinSessionImageButton.setSelected(isJoined);
        if (isJoined) {
                try {
                    joinSessionImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_unjoin_yellow));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else {

                try {
                    joinSessionImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_join_purple));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG,"In onActivityCreated");
        // The bundle is non-null only on recreation, and the -1 default covers a bundle without
        // the key.
        if(savedInstanceState != null)
        {
            currentTabSelected = savedInstanceState.getInt(STATE_CURRENT_TAB_POSITION, -1);
            Log.d(TAG,"Current tab selected: "+currentTabSelected);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG,"In onSaveInstanceState");
        // Stores the position last recorded by onPause, so a recreated fragment reopens on the
        // same tab.
        outState.putInt(STATE_CURRENT_TAB_POSITION, currentTabSelected);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"In onResume");
        // Attached on each resume; the listener's first callbacks replay existing children and set
        // the join button from the database.
        setParticipantSessionsEventListener();
        Log.d(TAG,"Recent location: "+currentTabSelected);
        // Runs after onStart has set the adapter, so the page exists. For example, a user who left
        // on Live Q&A had position 1 recorded in onPause and comes back straight to page 1 without
        // animation.
        if(currentTabSelected != -1) {
            viewPager.setCurrentItem(currentTabSelected, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter and its pages are rebuilt on each start, so the tabs reflect the session as
        // currently held.
        setupViewPager(viewPager);
        // Each start, including a return from another screen, counts as one view.
        runTransaction();
    }

    private void runTransaction(){
        try {
            // The counter lives at event-sessions, then the event id from preferences, then the
            // session id, then views/android; this event id comes from preferences, not from the
            // application event used elsewhere.
            FirebaseDatabase.getInstance().getReference().child("event-sessions").
                    child(ConstantsHelper.getPrefsEventId(fragmentActivity)).
                    child(session.getSessionId()).
                    child("views").
                    child("android").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if(mutableData == null ){
                        return Transaction.success(mutableData);
                    }
                    // The database returns whole numbers as Long, so the cast holds for counter
                    // values; an absent value starts from 0. For example, a stored 41 becomes 42
                    // and an empty node becomes 1. Firebase may rerun doTransaction with newer
                    // data if another client changed the counter first.
                    long views;
                    if(mutableData.getValue() != null){
                       views = (long) mutableData.getValue();
                    }
                    else{
                         views = 0;
                    }
                    views++;
                    mutableData.setValue(views);
                    return Transaction.success(mutableData);
                }
                // The transaction's outcome is ignored; a failed increment is not retried here.
                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the visible tab so onResume can restore it and onSaveInstanceState can persist
        // it.
        currentTabSelected = tabLayout.getSelectedTabPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching here pairs with the attach in onResume, so no callbacks reach the views while
        // the fragment is stopped.
        if (eventParticipantSessionsDatabaseReference != null && eventParticipantSessionChildEventListener != null) {
            eventParticipantSessionsDatabaseReference.removeEventListener(eventParticipantSessionChildEventListener);
        }
        // Only added and visible dialogs are dismissed, and the spinner is cleared because no
        // confirmation can arrive once a dialog is gone.
        if (joinDialog != null && joinDialog.isAdded() && joinDialog.isVisible()) {
            joinDialog.dismiss();
            progressBar.setVisibility(View.GONE);
        }
        if (unjoinDialog != null && unjoinDialog.isAdded() && unjoinDialog.isVisible()) {
            unjoinDialog.dismiss();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Two fixed tabs, Details and Live Q&A, plus a My Review tab only for ratable sessions; the
     * tab titles are literal strings.
     */
    private void setupViewPager(ViewPager viewPager) {
        sessionDetailsPageAdapter = new SessionDetailsPageAdapter(getChildFragmentManager());
        sessionDetailsPageAdapter.addFragment(SessionInnerDetailsFragment.newInstance(session), "Details");
        sessionDetailsPageAdapter.addFragment(SessionLiveQaFragment.newInstance(session),"Live Q&A");
        if (session.isRatable()){
            sessionDetailsPageAdapter.addFragment(ScheduleMyReviewFragment.newInstance(session),"My Review");
        }
        sessionDetailsPageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(sessionDetailsPageAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // This method runs on each onStart against the same ViewPager, so the earlier listener is
        // removed first to keep one per pager.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageSelected(int i) {
                // The calendar button shows only on the first page, Details; Live Q&A and My
                // Review hide it.
                if(i > 0){
                    addToCalendarButton.setVisibility(View.GONE);
                }
                else
                {
                    addToCalendarButton.setVisibility(View.VISIBLE);
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }



    @Override
    public void onNegativePressed() {
        // Cancelling either dialog only clears the spinner shown on tap; no database write
        // happens.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPositivePressed() {
        // The tap handler shows at most one dialog, so whichever dialog is added identifies the
        // action; the join dialog is checked first.
        if (joinDialog.isAdded()) {

                Log.d(TAG, "Joining session: " + session.toString());
                joinSession();

        } else if (unjoinDialog.isAdded()) {
                Log.d(TAG, "Unjoining session: " + session.toString());
                unjoinSession();
        }

    }

    /**
     * Writes type "reserved" at the participant entry for this event, session and the current
     * user's uid. Success only logs: the button and joined flag change only when the
     * participant-sessions listener sees a child keyed by this session. Any error shows the
     * max-seats toast, whatever its cause, and clears the spinner.
     */
    private void joinSession() {
        DatabaseReference eventSessionParticipantsDatabaseReference =
                DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        event.getEventId(),
                        session.getSessionId(),
                        ConferenceApplication.getInstance().getFirebaseUser().getUid());
        Map<String, Object> map = new HashMap<>();
        map.put("type", "reserved");
        eventSessionParticipantsDatabaseReference.setValue(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    // getString and the toast run inside the try, so a failure there is logged and
                    // the spinner below still hides.
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_max_seats_reached));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressBar.setVisibility(View.GONE);
                }

            }
        });
        // setValue returns at once, so this logs the key before the write completes.
        Log.d(TAG, "Database reference: " + eventSessionParticipantsDatabaseReference.getKey());
    }

    /**
     * Uses the same participant path as joinSession but writes a map whose only entry is null; the
     * database treats null as a delete, so the entry ends up empty and is removed. Errors show the
     * database's own message rather than a fixed string.
     */
    private void unjoinSession() {
        DatabaseReference eventSessionParticipantsDatabaseReference =
                DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        event.getEventId(),
                        session.getSessionId(),
                        ConferenceApplication.getInstance().getFirebaseUser().getUid());
        Map<String, Object> map = new HashMap<>();
        map.put("type", null);
        eventSessionParticipantsDatabaseReference.setValue(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "Success: " + databaseReference.getKey());
                } else {
                    Log.e(TAG, "Failed to write to db", databaseError.toException());
                    try {
                        UiUtil.showToastMessage(getContext(), databaseError.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        Log.d(TAG, "Database reference: " + eventSessionParticipantsDatabaseReference.getKey());
    }

    /**
     * The listener is created once and reused, so removeEventListener here and in onStop targets
     * the same instance; the path is built from the user returned by FirebaseAuth.
     */
    private void setParticipantSessionsEventListener() {
        if (eventParticipantSessionChildEventListener == null) {
            eventParticipantSessionsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    event.getEventId(),
                    FirebaseAuth.getInstance().getCurrentUser().getUid());
            eventParticipantSessionChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Children are keyed by session id; only the child for this session changes
                    // the state, and other sessions' additions are ignored.
                    if (dataSnapshot.getKey().equals(session.getSessionId())) {
                        Log.d(TAG, "Participant session joined: " + dataSnapshot.getKey());
                        updateJoinButtonUi(true);
                        session.setJoined(true);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                // A changed value under an existing child does not alter joined state, which
                // depends only on the child being present.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // Removal of this session's child means the seat was released, so the button,
                    // flag and spinner are reset together.
                    if (dataSnapshot.getKey().equals(session.getSessionId())) {
                        Log.d(TAG, "Participant session unjoined: " + dataSnapshot.getKey());
                        updateJoinButtonUi(false);
                        session.setJoined(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error in retrieving child update", databaseError.toException());
                }
            };
        }
        // Attached on every onResume, after detaching any earlier registration, and detached in
        // onStop, so there is one active registration. Each time it is attached, onChildAdded fires
        // again for every existing child, so the joined state is rebuilt from the database on each
        // resume.
        eventParticipantSessionsDatabaseReference.removeEventListener(eventParticipantSessionChildEventListener);
        eventParticipantSessionsDatabaseReference.addChildEventListener(eventParticipantSessionChildEventListener);
    }
}
