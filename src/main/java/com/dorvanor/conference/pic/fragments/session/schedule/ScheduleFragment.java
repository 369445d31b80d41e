/*
 * Loads one event's sessions from the Realtime Database and shows them in a ViewPager with one tab
 * per event day. Both onStart and a pull to refresh enter at getSessionList, and each read's
 * success callback starts the next step. So mSessions is filled before joined flags, keywords and
 * speakers are attached to it, and only onSessionsLoaded builds the pager. A cancelled read calls
 * dismissDialog and ends the chain without touching the pager. The filter dialog saves the chosen
 * tracks to preferences and rebuilds the pager from the sessions already in memory, without
 * reading again.
 */
package com.dorvanor.conference.pic.fragments.session.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.SchedulePageAdapter;
import com.dorvanor.conference.pic.adapters.recycleradapters.FilterAdapter;
import com.dorvanor.conference.pic.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.pic.fragments.session.SessionListFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.Track;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;

/**
 * Shows every session of the event as one tab per day, filtered by the tracks the user selected
 * (and the "recommended" toggle) in the filter dialog. The sibling of MyAgendaFragment, with
 * SessionAdapter.FILTER_SCHEDULE. Loading runs as a chain of single reads: sessions, joined
 * flags, keywords, speakers and their user records, then the pager.
 */
public class ScheduleFragment extends Fragment {

    private static final String TAG = "ScheduleFragment";

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar mProgressBar;

    private DatabaseReference mDatabase;
    private Event mEvent;
    /**
     * Stays null until the first session read succeeds, which is why the filter dialog checks it
     * before rebuilding; each load replaces it with a new list.
     */
    private ArrayList<Session> mSessions;
    /**
     * Filled by retrieveSessionSpeakers and read by onSessionsLoaded once every speaker's user
     * read has reported back.
     */
    private ArrayList<Speaker> mSpeakerList;
    /**
     * Count of speaker user reads still outstanding; onSpeakerRead lowers it, and the read that
     * brings it to zero finishes the load.
     */
    private int mPendingSpeakerReads;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_session_list, container, false);
        // Without this the fragment's onCreateOptionsMenu is not called and the filter item never
        // appears.
        setHasOptionsMenu(true);
        // Every read below uses mEvent's id, so the application must already hold an event when
        // this view is created.
        mEvent = ConferenceApplication.getInstance().getEvent();
        mDatabase = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();

        mProgressBar = (ProgressBar) viewLayout.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) viewLayout.findViewById(R.id.swipe_refresh_layout_schedule);
        mViewPager = (ViewPager) viewLayout.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) viewLayout.findViewById(R.id.tabs);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Schedule", false);

        // A pull reruns the whole chain from the first read, so joined flags, keywords and
        // speakers are refreshed too, not just the session list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSessionList();
            }
        });

        return viewLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading here rather than in onCreateView reloads on every start, for example when the
        // user comes back to this screen.
        getSessionList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_schedule, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item consumes the click; any other item goes to the default handling.
        if (item.getItemId() == R.id.item_filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the event's tracks with the "recommended" toggle. The choice is saved to preferences
     * only on Done, and the day pages are rebuilt so their lists filter again.
     */
    private void showFilterDialog() {
        // A missing track list becomes an empty one, so the adapter always gets a list and the
        // dialog still opens.
        ArrayList<Track> tracks = mEvent.getEventTracks() != null ? mEvent.getEventTracks() : new ArrayList<Track>();
        // The adapter starts from the filter string saved last time, so the dialog shows the
        // current choice.
        final FilterAdapter filterAdapter = new FilterAdapter(getContext(), tracks, ConstantsHelper.getPrefsUserSelectedFilters(getContext()));

        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(filterAdapter);

        new AlertDialog.Builder(getContext())
                .setView(recyclerView)
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(R.string.label_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConstantsHelper.setPrefsUserSelectedFilters(getContext(), filterAdapter.getFilterListString());
                        // Before the first load finishes there is no pager to rebuild; the saved
                        // choice still stands for the pager built when loading ends.
                        if (mSessions != null) {
                            setupViewPager();
                        }
                    }
                })
                .show();
    }

    /**
     * Builds one SessionListFragment per event day, each filtering its sessions for the schedule.
     */
    private void setupViewPager() {
        // A database callback can arrive after the fragment has left its activity; with no host
        // there is nothing to attach child pages to, so it returns early.
        if (!isAdded()) {
            Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
            return;
        }

        SchedulePageAdapter schedulePageAdapter = new SchedulePageAdapter(getChildFragmentManager());
        // Whole calendar days from start to end: a one-day event gives 0 and one page, and an
        // event from Monday to Wednesday gives 2 and pages "Day 1" to "Day 3".
        int differenceInDays = DateFormatUtil.retrieveTimeDifferenceDays(mEvent.getEventStartTimestamp(), mEvent.getEventEndTimestamp());
        for (int day = 0; day <= differenceInDays; day++) {
            // Pages are counted from 0 but days from 1, so page 0 asks for the sessions of day 1.
            ArrayList<Session> daySessions = Session.retrieveSessionFromSpecificDay(mSessions, day + 1);
            schedulePageAdapter.addFragment(SessionListFragment.newInstance(daySessions, day, SessionAdapter.FILTER_SCHEDULE),
                    "Day " + Integer.toString(day + 1));
        }

        // One day needs no tabs; five or more scroll.
        if (differenceInDays == 0) {
            mTabLayout.setVisibility(View.GONE);
        } else {
            // differenceInDays is one less than the day count: 4 means five fixed tabs, while 5
            // means six tabs that scroll.
            mTabLayout.setTabMode(differenceInDays >= 5 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        }

        schedulePageAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(schedulePageAdapter);
        // setupViewPager runs again after each refresh and each filter change, so old listeners
        // are removed before one is added and they don't pile up.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // A horizontal swipe must not start a pull to refresh.
            @Override
            public void onPageScrollStateChanged(int state) {
                // The swipe stays disabled while a page is dragged or settling and comes back only
                // at idle.
                swipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });
        // The tabs take their titles ("Day 1", …) from the adapter just set.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Runs at the end of every load, whether it succeeds or fails: it hides both spinners and
     * turns back on the swipe that getSessionList disabled.
     */
    private void dismissDialog() {
        mProgressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * First step: all sessions of the event, sorted and numbered by day.
     */
    private void getSessionList() {
        // On a pull to refresh the swipe spinner is already showing, so the progress bar appears
        // only for loads started in onStart.
        if (!swipeRefreshLayout.isRefreshing()) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // A second pull can't start another chain while this one is still running.
        swipeRefreshLayout.setEnabled(false);

        Query query = DatabaseTablesHelper.getEventSessionsListDatabaseReference(mDatabase, mEvent.getEventId());
        // Keeps this node synced in the local cache, so later single reads can be answered from
        // it.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mSessions = new ArrayList<>();
                for (DataSnapshot sessionSnapshot : dataSnapshot.getChildren()) {
                    Session session = sessionSnapshot.getValue(Session.class);
                    // The id is the child key, not part of the stored value; every later step
                    // matches sessions by it.
                    session.setSessionId(sessionSnapshot.getKey());
                    mSessions.add(session);
                }
                // Sorted and given day numbers before anything else, because setupViewPager picks
                // each day's sessions from this order.
                Session.arrangeSessionsByDayAndTime(mSessions, mEvent);

                retrieveJoinedSessions();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                dismissDialog();
                Log.e(TAG, "Error in reading session list", error.toException());
            }
        });
    }

    /**
     * Flags the sessions the user joined, so the join conflict check sees all of them, shown or
     * filtered out.
     */
    private void retrieveJoinedSessions() {
        // Needs a signed-in user, because getCurrentUser() returns null when there is none and
        // getUid would then throw.
        Query query = DatabaseTablesHelper.getEventParticipantSessions(mDatabase, mEvent.getEventId(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child key is the id of a joined session. A key that matches no loaded
                // session is ignored, and the inner loop stops at the first match because ids are
                // unique.
                for (DataSnapshot joined : dataSnapshot.getChildren()) {
                    for (Session session : mSessions) {
                        if (joined.getKey().equals(session.getSessionId())) {
                            // Flags are only set here, never cleared, but each load starts from
                            // fresh Session objects, so a session the user has left comes back
                            // unflagged.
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
            }
        });
    }

    /**
     * Keywords of each session (child keys under event-session-keywords/<eventId>/<sessionId>),
     * which the "recommended" filter matches against the user's chosen keywords.
     */
    private void retrieveSessionKeywords() {
        // Same path that DatabaseTablesHelper.getEventSessionKeywordsDatabaseReference builds.
        Query query = mDatabase.child("event-session-keywords").child(mEvent.getEventId());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot sessionSnapshot : dataSnapshot.getChildren()) {
                    for (Session session : mSessions) {
                        if (sessionSnapshot.getKey().equals(session.getSessionId())) {
                            ArrayList<String> keywordsList = new ArrayList<>();
                            // The keywords are the child keys; their values are not read. A
                            // session with no node under this path is left untouched.
                            for (DataSnapshot keywordSnapshot : sessionSnapshot.getChildren()) {
                                keywordsList.add(keywordSnapshot.getKey());
                            }
                            session.setKeywords(keywordsList);
                        }
                    }
                }
                retrieveSessionSpeakers();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissDialog();
                Log.e(TAG, "Error in retrieving session keywords", databaseError.toException());
            }
        });
    }

    /**
     * The event's speakers, then each speaker's user record (for the names shown in the rows).
     */
    private void retrieveSessionSpeakers() {
        Query query = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(mDatabase, mEvent.getEventId());
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mSpeakerList = new ArrayList<>();
                for (DataSnapshot speakerSnapshot : dataSnapshot.getChildren()) {
                    mSpeakerList.add(new Speaker(speakerSnapshot));
                }

                // The counter is set before any user read starts, so a callback that returns early
                // cannot bring it to zero too soon.
                mPendingSpeakerReads = mSpeakerList.size();
                // With no speakers no user callback ever fires, so the load has to finish here or
                // the spinner would never stop.
                if (mPendingSpeakerReads == 0) {
                    onSessionsLoaded();
                }
                for (final Speaker speaker : mSpeakerList) {
                    // One read per speaker, all started at once. They can finish in any order, so
                    // completion is judged by the counter, not by which read returns last.
                    Query userQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(mDatabase, speaker.getSpeakerKey());
                    userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot userSnapshot) {
                            User user = userSnapshot.getValue(User.class);
                            // A speaker with no user record keeps no user object but still counts
                            // as read.
                            if (user != null) {
                                user.setUserKey(userSnapshot.getKey());
                                speaker.setSpeakerUserObject(user);
                            }
                            onSpeakerRead();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "Error in reading speaker details", databaseError.toException());
                            // A failed read also counts, so one unreadable user cannot stall the
                            // whole page.
                            onSpeakerRead();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissDialog();
                Log.e(TAG, "Error in reading speaker list", databaseError.toException());
            }
        });
    }

    /**
     * Firebase delivers these callbacks on the main thread, so a plain int counter is enough.
     */
    private void onSpeakerRead() {
        mPendingSpeakerReads--;
        if (mPendingSpeakerReads == 0) {
            onSessionsLoaded();
        }
    }

    /**
     * Gives each session the speakers whose session ids name it, then builds the pager.
     */
    private void onSessionsLoaded() {
        for (Session session : mSessions) {
            ArrayList<Speaker> speakers = new ArrayList<>();
            for (Speaker speaker : mSpeakerList) {
                // Each speaker's session id list is a map keyed by session id. A speaker listing
                // s1 and s3 is added to both sessions, and a speaker with no list is added to
                // none.
                if (speaker.getSessionIdList() != null && speaker.getSessionIdList().get(session.getSessionId()) != null) {
                    speakers.add(speaker);
                }
            }
            session.setSpeakers(speakers);
        }
        dismissDialog();
        // Runs after dismissDialog, so the spinners are gone even when setupViewPager returns
        // early because the fragment was detached.
        setupViewPager();
    }
}
