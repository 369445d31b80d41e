/*
 * Lists the current event's sessions, each flagged with whether the signed-in user joined it, as
 * one pager tab per event day. The data comes from a chain of single-read Firebase queries.
 * onStart and pull-to-refresh both begin the chain at getEventQuery, which refreshes the event's
 * start and end times. getSessionList, retrieveJoinedSessions, retrieveSessionKeywords and
 * retrieveSessionSpeakers then each read one table, enrich the shared mSessions list in place and
 * call the next step from their callback. callSpeakersList pages through users to attach them to
 * speakers, attaches speakers to sessions and calls setupViewPager; dismissDialog releases the
 * loading state at the end and in several failure handlers.
 */
package com.dorvanor.conference.pic.fragments.session.myagenda;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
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
import com.dorvanor.conference.pic.adapters.pageadapters.SchedulePageAdapter;
import com.dorvanor.conference.pic.fragments.session.SessionListFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;

public class MyAgendaFragment extends Fragment {

    private static final String TAG = "MyAgendaFragment";

    // Tab elements
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SchedulePageAdapter mSchedulePageAdapter;

    /**
     * Captured in onCreateView; getEventQuery and runTransaction pass it to ConstantsHelper to
     * read the stored event id.
     */
    private FragmentActivity fragmentActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatabaseReference mDatabase;
    /**
     * Node holding this user's joined sessions for the event; only its child keys are used, each
     * taken as a joined session id.
     */
    private DatabaseReference mSessionParticipantsDatabaseReference;

    /**
     * Rebuilt by getSessionList on every load; the later steps set the joined flag, keywords and
     * speakers on these same Session objects before setupViewPager splits them by day.
     */
    private ArrayList<Session> mSessions;
    private ArrayList<String> mSessionsJoined;
    /**
     * Starts as the application's cached event and is replaced when getEventQuery finds a record;
     * its id selects sessions and keywords, and its timestamps give the number of day pages.
     */
    private Event mEvent;
    private int mDay;
    /**
     * The query and its listener are kept in fields so callSpeakerDetailsListener can detach the
     * listener from the previous query before it reuses these fields.
     */
    private Query mEventSessionSpeakersQuery;
    private ValueEventListener mGetAllSpeakerEventListener;
    /**
     * One Speaker per child of the event's speaker list, in key order; the user-paging step fills
     * in each speaker's user object.
     */
    private ArrayList<Speaker> mSpeakerList;
    private DatabaseReference mSpeakerListDatabaseReference;


    /**
     * Shown only when the swipe spinner is not already visible, so a pull-to-refresh does not
     * display two loading indicators at once.
     */
    private ProgressBar mProgressBar;

    // Control the index of array and the counter for speakers list
    private int speakerUserCount = 0;

    public MyAgendaFragment() {
        // Required empty public constructor
    }

    public static MyAgendaFragment newInstance() {
        return new MyAgendaFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_session_list, container, false);
        // Until getEventQuery replaces it, this cached event supplies the id used by
        // getSessionList, which also covers the case where the event read finds nothing.
        mEvent = ConferenceApplication.getInstance().getEvent();
        fragmentActivity = getActivity();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // getCurrentUser() returns null when nobody is signed in, so this line requires a
        // signed-in user; the reference is built once per view and reused by every refresh.
        mSessionParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(mDatabase, mEvent.getEventId(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        mSpeakerListDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

        // Initialize UI elements
        mProgressBar = (ProgressBar) viewLayout.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) viewLayout.findViewById(R.id.swipe_refresh_layout_schedule);
        mViewPager = (ViewPager) viewLayout.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) viewLayout.findViewById(R.id.tabs);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_my_agenda), false);

        // A refresh empties the lists and resets the matched-speaker count before rerunning the
        // chain. The count must start at zero because callSpeakersList compares it with the new
        // speaker list's size, and a leftover value would end user paging early.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mSessions != null) {
                    mSessions.clear();
                }

                if (mSessionsJoined != null) {
                    mSessionsJoined.clear();
                }

                if (mSpeakerList != null) {
                    mSpeakerList.clear();
                }

                speakerUserCount = 0;
                getEventQuery();
            }
        });

        return viewLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the full chain and records one more Android session-list view. The
        // counter is reset for the same reason as in the refresh handler.
        speakerUserCount = 0;
        getEventQuery();
        runTransaction();
    }

    /**
     * Increments the counter at event-analytics/<stored event id>/sessions-views/android. Firebase
     * may call doTransaction again with the server's current value when its local copy was stale,
     * so the increment is computed inside the handler rather than from a value read earlier.
     */
    private void runTransaction() {
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        DatabaseReference eventAnalyticsReference = mDatabase.getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
                .child("sessions-views")
                .child("android");

        eventAnalyticsReference.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData == null) {
                    return Transaction.success(mutableData);
                }

                long sessionView;
                // A missing node reads as null and counts as zero, so the first view writes 1;
                // otherwise, for example, a stored 41 becomes 42. The cast relies on whole numbers
                // coming back from the database as Long.
                if (mutableData.getValue() != null) {
                    sessionView = (long) mutableData.getValue();
                } else {
                    sessionView = 0L;
                }

                mutableData.setValue(sessionView + 1);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // Transaction completed
            }
        });
    }

    /**
     * Builds one page per event day from mSessions, so it must run after the chain has filled
     * them. It returns early when the fragment was detached while reads were in flight, because
     * child fragments can no longer be added then.
     */
    private void setupViewPager(final ViewPager viewPager) {
        if (!isAdded()) {
            Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
            return;
        }

        // A new adapter on each load replaces the pages built by the previous load instead of
        // appending to them.
        mSchedulePageAdapter = new SchedulePageAdapter(getChildFragmentManager());

        // Get number of days in event
        int differenceInDays = DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(), mEvent.getEventEndTimestamp());

        // The bound is inclusive: a difference of 2 days gives pages 0, 1 and 2, titled Day 1 to
        // Day 3. Sessions are filtered with the 1-based day number, while the page fragment
        // receives the 0-based index.
        for (int day = 0; day <= differenceInDays; day++) {
            // Filter and retrieve session corresponding to day only
            ArrayList<Session> filteredSessions = Session.retrieveSessionFromSpecificDay(mSessions, day + 1);

            SessionListFragment sessionListFragment = SessionListFragment.newInstance(filteredSessions, day, "My Agenda");
            mSchedulePageAdapter.addFragment(sessionListFragment, "Day " + Integer.toString(day + 1));
        }

        // If event has only one day, do not show tabs
        if (differenceInDays == 0) {
            // The thresholds compare the day difference, not the page count: a difference of 0
            // means one page and hidden tabs; 5 or more means at least six scrollable tabs; 1 to 4
            // means two to five fixed tabs.
            mTabLayout.setVisibility(View.GONE);
        } else if (differenceInDays >= 5) {
            // If event has 5 or more than 5 days, don't center the tabs to make them scrollable
            mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            // If event has less than 5 days, fix the tab mode
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        mSchedulePageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(mSchedulePageAdapter);
        // Clearing first stops repeated setups, one per load, from stacking several listeners on
        // the same pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is allowed only while the pager is idle, so a page swipe in
                // progress cannot also start a refresh.
                boolean enableRefresh = state == ViewPager.SCROLL_STATE_IDLE;
                enableDisableSwipeRefresh(enableRefresh);
            }
        });
        mTabLayout.setupWithViewPager(viewPager);
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * First step of the load chain. It shows loading and locks refresh until dismissDialog runs.
     * Every outcome, including a cancelled read, moves on to getSessionList, so the agenda still
     * loads with the previously cached event when the event read fails.
     */
    private void getEventQuery() {
        // Update the progress bar to true loading something from Firebase
        if (!swipeRefreshLayout.isRefreshing()) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Refresh stays disabled for the whole chain, so a second pull cannot start another chain
        // while this one is still filling the shared lists.
        enableDisableSwipeRefresh(false);

        Query query = DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));
        // keepSynced keeps the local copy of this location up to date, so the single reads here
        // and in later steps can be answered from the cache when offline.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Log.i(TAG, "Event data snapshot Value is not null");

                        // Only the start and end timestamps are copied into the application's
                        // event. arrangeSessionsByDayAndTime in getSessionList receives that
                        // application event, so the copy has to happen before the next step.
                        mEvent = new Event(dataSnapshot);
                        if (mEvent != null) {
                            if (ConferenceApplication.getInstance() != null) {
                                if (ConferenceApplication.getInstance().getEvent() != null) {
                                    ConferenceApplication.getInstance().getEvent().setEventStartTimestamp(mEvent.getEventStartTimestamp());
                                    ConferenceApplication.getInstance().getEvent().setEventEndTimestamp(mEvent.getEventEndTimestamp());
                                }
                            }
                        }


                        getSessionList();

                        return;
                    } else {
                        // No event record was found: the chain continues with the event already
                        // held in mEvent.
                        getSessionList();
                    }
                } else {
                    getSessionList();
                    Log.e(TAG, "Events table not found");
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                getSessionList();
            }
        });
    }

    private void getSessionList() {
        // Uses mEvent's id, which belongs to the freshly read event or to the cached one when no
        // record was read.
        Query query = DatabaseTablesHelper.getEventSessionsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mSessions = new ArrayList<>();

                for (DataSnapshot session : dataSnapshot.getChildren()) {
                    Session result = session.getValue(Session.class);
                    // The snapshot key is copied into the object because later steps match by
                    // getSessionId(): joined keys, keyword keys and the speakers' session-id maps
                    // are all compared against it.
                    result.setSessionId(session.getKey());
                    mSessions.add(result);
                }

                // Arrange sessions to have it by days and time
                Session.arrangeSessionsByDayAndTime(mSessions, ConferenceApplication.getInstance().getEvent());
                Log.d(TAG, "Retrieved sessions: " + mSessions.toString());

                retrieveJoinedSessions();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed session read ends the chain here; loading is hidden, but no pages are
                // built for this load.
                dismissDialog();
                Log.e(TAG, "Error in reading session list", error.toException());
            }
        });
    }

    /**
     * Ends the loading state. It also re-enables the refresh gesture that getEventQuery and pager
     * scrolling disable.
     */
    private void dismissDialog() {
        mProgressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(true);

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Third step: reads the joined-session keys and then sets the joined flag on the matching
     * Session objects before the keyword step runs.
     */
    private void retrieveJoinedSessions() {
        // Retrieve the list of sessions id joined by the user
        mSessionParticipantsDatabaseReference.keepSynced(true);
        mSessionParticipantsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mSessionsJoined = new ArrayList<>();

                for (DataSnapshot key : dataSnapshot.getChildren()) {
                    mSessionsJoined.add(key.getKey());
                }
                Log.d(TAG, "Retrieved sessions joined list: " + mSessionsJoined.toString());

                // Update session object and flag joined to true if the key value exist in sessions joined list
                for (String sessionsJoinedId : mSessionsJoined) {
                    for (Session session : mSessions) {
                        if (sessionsJoinedId.equals(session.getSessionId())) {
                            session.setJoined(true);
                            break;
                        }
                    }
                }

                retrieveSessionKeywords();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                dismissDialog();
                Log.e(TAG, "Error in retrieving participant session list", error.toException());

                try {
                    // The toast is guarded because this callback can arrive after the fragment has
                    // left its activity, when getContext() returns null.
                    UiUtil.showToastMessage(getContext(), "Database error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void retrieveSessionKeywords() {
        // Expected shape: event-session-keywords/<eventId>/<sessionId>/<keyword>, where each
        // keyword is a child key and its value is not read. Sessions without an entry keep their
        // keywords, and an empty or missing node still moves on to the speaker step.
        Query query = mDatabase.child("event-session-keywords").child(mEvent.getEventId());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Log.d(TAG, "Retrieved session keywords snapshot: " + dataSnapshot.toString());
                        for (DataSnapshot sessionSnapshot : dataSnapshot.getChildren()) {
                            Log.d(TAG, "Session snapshot: " + sessionSnapshot.toString());
                            // The scan does not stop at the first match, so each Session carrying
                            // that id gets its own new keyword list.
                            for (Session session : mSessions) {
                                if (sessionSnapshot.getKey().equals(session.getSessionId())) {
                                    ArrayList<String> keywordsList = new ArrayList<>();
                                    for (DataSnapshot keywordSnapshot : sessionSnapshot.getChildren()) {
                                        keywordsList.add(keywordSnapshot.getKey());
                                    }
                                    session.setKeywords(keywordsList);
                                }
                            }
                        }
                    }
                }

                retrieveSessionSpeakers();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissDialog();
                // A failed keyword read shows a toast and stops the chain before speakers are
                // loaded.
                try {
                    UiUtil.showToastMessage(getContext(), "Database error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fifth step: loads the event's speaker list, then hands off to user paging, or finishes at
     * once when there are no speakers.
     */
    private void retrieveSessionSpeakers() {
        Log.d(TAG, "In retrieve session speakers");
        // Key order makes element 0 the smallest speaker key. callSpeakersList uses it as the
        // start of the first users page, because users with smaller keys cannot match any speaker
        // key.
        mEventSessionSpeakersQuery = mSpeakerListDatabaseReference.orderByKey();
        // A fresh list per load keeps speakers from an earlier load from being counted twice
        // against speakerUserCount.
        mSpeakerList = new ArrayList<>();

        mGetAllSpeakerEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        Log.d(TAG, "Speaker datasnapshot is not null");
                        for (DataSnapshot speakerId : dataSnapshot.getChildren()) {
                            // Each child becomes a Speaker; its getSpeakerKey() is later compared
                            // with user keys, and its session-id map is later compared with
                            // session ids.
                            mSpeakerList.add(new Speaker(speakerId));
                        }

                        Log.d(TAG, "Base speaker list retrieved: " + mSpeakerList.toString());

                        if (mSpeakerList.size() > 0) {
                            Log.e(TAG, "Calling Speakers Details Listener");
                            // A start of 0 marks the first page and 100 is the page size; the
                            // smallest speaker key is the first key read.
                            callSpeakersList(0, 100, mSpeakerList.get(0).getSpeakerKey());
                        } else {
                            // No speakers: the pages are built straight away, and every session
                            // keeps whatever speakers it was deserialized with.
                            dismissDialog();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            setupViewPager(mViewPager);
                        }
                    } else {
                        dismissDialog();
                        Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                        setupViewPager(mViewPager);
                    }
                } else {
                    dismissDialog();
                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                    setupViewPager(mViewPager);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed speaker-list read ends the chain; loading is hidden and no pages are
                // built.
                dismissDialog();
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
            }
        };

        mEventSessionSpeakersQuery.keepSynced(true);
        mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
    }

    /**
     * Reads users in key order, up to 'end' records per page, starting at itemKey, or at the first
     * user when itemKey is null. Users whose key matches a speaker are attached to that speaker.
     * Another page is requested until every speaker has been matched, and then speakers are
     * assigned to sessions and the pager is built. 'start' is 0 for the first page and positive
     * for later pages.
     */
    private void callSpeakersList(final int start, final int end, @Nullable final String itemKey) {
        if (itemKey != null) {
            DatabaseReference mUserDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());

            // startAt is inclusive, so the user at itemKey is returned again as the first record
            // of every later page; limitToFirst caps each page at end records.
            Query mLimitedListQuery = mUserDatabaseReference.orderByKey().startAt(itemKey).limitToFirst(end);

            mLimitedListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        if (dataSnapshot.getValue() != null) {
                            // Example with 250 speakers: page 1 (start 0) reads 100 users from the
                            // smallest speaker key and matches 40. Because 40 < 250 and the page
                            // is full, page 2 starts at page 1's last key with start 1, skips that
                            // repeated user and checks 99 new ones. Paging ends once all 250 are
                            // matched or a page returns fewer than 100 records; speakers still
                            // unmatched never get setSpeakerUserObject called.
                            String lastUserKey = itemKey;
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                lastUserKey = snapshot.getKey();
                                // A later page starts at the previous page's last user, which was already checked.
                                if (start > 0 && lastUserKey.equals(itemKey)) {
                                    continue;
                                }
                                User user = snapshot.getValue(User.class);
                                if (user != null) {
                                    user.setUserKey(snapshot.getKey());
                                    // The linear scan stops at the first speaker whose key equals
                                    // the user's key, so one user is attached to at most one
                                    // speaker and raises speakerUserCount by one.
                                    for (int index = 0; index < mSpeakerList.size(); index++) {
                                        if (mSpeakerList.get(index) != null) {
                                            if (mSpeakerList.get(index).getSpeakerKey().equals(user.getUserKey())) {
                                                speakerUserCount = speakerUserCount + 1;
                                                mSpeakerList.get(index).setSpeakerUserObject(user);
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            // Continue if the speaker position is lower than the total speaker's list
                            // A short page means the users table has no more records.
                            if (speakerUserCount < mSpeakerList.size() && dataSnapshot.getChildrenCount() == end) {
                                // The next page begins at the key of the last user read on this page.
                                callSpeakersList(start + 1, 100, lastUserKey);
                            } else {
                                try {
                                    Log.e(TAG, "Received All Speaker Details");
                                    Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                    // Example: a speaker whose getSessionIdList() map holds keys
                                    // s1 and s3 is added to the lists of both s1 and s3, while a
                                    // speaker with a null map joins none. Each session receives a
                                    // new list, which replaces its speakers from any earlier load.
                                    for (Session session : mSessions) {
                                        ArrayList<Speaker> speakerList = new ArrayList<>();

                                        for (Speaker speaker : mSpeakerList) {
                                            if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                speakerList.add(speaker);
                                            }
                                        }

                                        session.setSpeakers(speakerList);
                                    }// Proceed with further UI updates
                                    // Loading is released before the pages are built, so the new
                                    // pages appear without a spinner.
                                    dismissDialog();
                                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                    Log.e(TAG, "Session Data Completed");
                                    setupViewPager(mViewPager);

                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A value-less page means no users exist at or after the start key, so
                            // the chain finishes with the speakers matched so far.
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                for (Session session : mSessions) {
                                    ArrayList<Speaker> speakerList = new ArrayList<>();

                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            speakerList.add(speaker);
                                        }
                                    }

                                    session.setSpeakers(speakerList);
                                }// Proceed with further UI updates
                                dismissDialog();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");
                                setupViewPager(mViewPager);

                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Same finish as above, reached when the snapshot itself is null.
                        try {
                            Log.e(TAG, "Received All Speaker Details");
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                            for (Session session : mSessions) {
                                ArrayList<Speaker> speakerList = new ArrayList<>();

                                for (Speaker speaker : mSpeakerList) {
                                    if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        speakerList.add(speaker);
                                    }
                                }

                                session.setSpeakers(speakerList);
                            }// Proceed with further UI updates
                            dismissDialog();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            Log.e(TAG, "Session Data Completed");
                            setupViewPager(mViewPager);

                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed page read hides loading; this load builds no pages.
                    dismissDialog();
                    Log.e(TAG, "Error in reading users list", databaseError.toException());
                }
            });
        } else {
            // Without a start key, the first page begins at the first user in the table.
            DatabaseReference mUserDatabaseReference = DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());

            Query mLimitedListQuery = mUserDatabaseReference.orderByKey().limitToFirst(end);

            mLimitedListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        if (dataSnapshot.getValue() != null) {
                            // There is no previous page here, so no record needs skipping.
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                User user = snapshot.getValue(User.class);
                                if (user != null) {
                                    user.setUserKey(snapshot.getKey());
                                    for (int index = 0; index < mSpeakerList.size(); index++) {
                                        if (mSpeakerList.get(index) != null) {
                                            if (mSpeakerList.get(index).getSpeakerKey().equals(user.getUserKey())) {
                                                speakerUserCount = speakerUserCount + 1;
                                                mSpeakerList.get(index).setSpeakerUserObject(user);
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            // Continue if the speaker position is lower than the total speaker's list
                            if (speakerUserCount < mSpeakerList.size()) {
                                // The next page starts at the key of the speaker at index
                                // speakerUserCount - 1, with start equal to the count. For
                                // example, 30 of 80 matched gives start 30 and the key of
                                // mSpeakerList.get(29); the positive start makes that call skip a
                                // user whose key equals the start key.
                                callSpeakersList(speakerUserCount, 100, mSpeakerList.get(speakerUserCount - 1).getSpeakerKey());
                            } else {
                                try {
                                    Log.e(TAG, "Received All Speaker Details");
                                    Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                    for (Session session : mSessions) {
                                        ArrayList<Speaker> speakerList = new ArrayList<>();

                                        for (Speaker speaker : mSpeakerList) {
                                            if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                speakerList.add(speaker);
                                            }
                                        }

                                        session.setSpeakers(speakerList);
                                    }// Proceed with further UI updates
                                    dismissDialog();
                                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                    Log.e(TAG, "Session Data Completed");
                                    setupViewPager(mViewPager);

                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A value-less first page means the users table is empty, so sessions
                            // get only the speakers that have no user object.
                            try {
                                Log.e(TAG, "Received All Speaker Details");
                                Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                for (Session session : mSessions) {
                                    ArrayList<Speaker> speakerList = new ArrayList<>();

                                    for (Speaker speaker : mSpeakerList) {
                                        if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                            speakerList.add(speaker);
                                        }
                                    }

                                    session.setSpeakers(speakerList);
                                }// Proceed with further UI updates
                                dismissDialog();
                                Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                Log.e(TAG, "Session Data Completed");
                                setupViewPager(mViewPager);

                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Same finish as above, reached when the snapshot itself is null.
                        try {
                            Log.e(TAG, "Received All Speaker Details");
                            Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                            for (Session session : mSessions) {
                                ArrayList<Speaker> speakerList = new ArrayList<>();

                                for (Speaker speaker : mSpeakerList) {
                                    if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                        speakerList.add(speaker);
                                    }
                                }

                                session.setSpeakers(speakerList);
                            }// Proceed with further UI updates
                            dismissDialog();
                            Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                            Log.e(TAG, "Session Data Completed");
                            setupViewPager(mViewPager);

                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Loads user details one speaker at a time by index, with each callback starting the read for
     * index count + 1. After the last index it attaches speakers to sessions and builds the pages;
     * an index at or past the list size does nothing.
     */
    private void callSpeakerDetailsListener(final int count) {
        try {
            if (count < mSpeakerList.size()) {
                if (mEventSessionSpeakersQuery != null && mGetAllSpeakerEventListener != null) {
                    // The old listener is detached before the field is overwritten, because after
                    // that the previous query can no longer be reached.
                    mEventSessionSpeakersQuery.removeEventListener(mGetAllSpeakerEventListener);
                    mEventSessionSpeakersQuery = null;
                }

                mEventSessionSpeakersQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mSpeakerList.get(count).getSpeakerKey());
                mGetAllSpeakerEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            if (mSpeakerList.get(count) != null) {
                                // getValue returns null when the user node is missing, and that
                                // null is stored as the speaker's user object.
                                mSpeakerList.get(count).setSpeakerUserObject(dataSnapshot.getValue(User.class));
                            }

                            if (count + 1 < mSpeakerList.size()) {
                                callSpeakerDetailsListener(count + 1);
                            } else {
                                try {
                                    Log.d(TAG, "Success: COMPLETE Speaker details: " + mSpeakerList.toString());

                                    for (Session session : mSessions) {
                                        ArrayList<Speaker> speakerList = new ArrayList<>();

                                        for (Speaker speaker : mSpeakerList) {
                                            if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                                                speakerList.add(speaker);
                                            }
                                        }

                                        session.setSpeakers(speakerList);
                                    }// Proceed with further UI updates
                                    dismissDialog();
                                    Log.d(TAG, "COMPLETE Session data: " + mSessions.toString());
                                    setupViewPager(mViewPager);

                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("Speaker Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("Speaker Detail", "DB Error Message: " + databaseError.getMessage());

                        // A failed read skips to the next speaker. A failure on the last index
                        // ends the sequence with only a log entry, without building the pages.
                        if (count + 1 < mSpeakerList.size()) {
                            callSpeakerDetailsListener(count + 1);
                        } else {
                            Log.d(TAG, "Cancelled: COMPLETE Speaker details: " + mSpeakerList.toString());
                        }

                    }
                };
                mEventSessionSpeakersQuery.keepSynced(true);
                mEventSessionSpeakersQuery.addListenerForSingleValueEvent(mGetAllSpeakerEventListener);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

}
