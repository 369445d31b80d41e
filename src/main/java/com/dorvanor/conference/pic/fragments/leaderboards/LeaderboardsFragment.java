/*
 * Shows an event's top participants by points in a pull-to-refresh list. Each load, started from
 * onStart or a swipe, reads the event's points node into one entry per participant. It then walks
 * the entries one database read at a time: first it checks each participant record for a win
 * timestamp, then it filters, sorts by descending total and cuts to 20, then it loads each user's
 * profile, and last it fetches each profile image URL from storage. Each step starts the next only
 * from the previous read's callback, so the chain runs strictly in order over the shared entry
 * list field. The adapter is filled after the profiles and again after the images. A generation
 * counter drops points results from superseded loads, and the app cache is emptied when the
 * fragment stops outside a configuration change.
 */
package com.dorvanor.conference.pic.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.LeaderboardUsersAdapter;
import com.dorvanor.conference.pic.fragments.GameMechanicsFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.EventParticipantPoints;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;
import com.dorvanor.conference.pic.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * A {@link Fragment} subclass.
 * Use the {@link LeaderboardsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LeaderboardsFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Working list shared by every step of a load. It is cleared when a load starts and replaced
     * along the way by new filtered, sorted or cut copies, so a reference kept from before a
     * replacement no longer sees the field's contents.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    private LeaderboardUsersAdapter leaderboardUsersAdapter;
    private Button viewWinnersButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Activity mActivity;
    /**
     * Read only by getAllEventParticipants; stays null if building it in onCreateView throws.
     */
    private DatabaseReference eventParticipantDatabaseReference;
    /**
     * Stays null if building it in onCreateView throws, and then getProfilePoints only hides the
     * loading indicators.
     */
    private DatabaseReference eventParticipantPointsDatabaseReference;
    /**
     * Incremented each time getProfilePoints starts a points read. That read's callbacks compare
     * their captured value with it, so a result from an older load neither fills the list nor
     * hides a newer load's indicators.
     */
    private int loadGeneration;

    public LeaderboardsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LeaderboardsFragment.
     */
    public static LeaderboardsFragment newInstance() {
        LeaderboardsFragment fragment = new LeaderboardsFragment();
        // The bundle is empty, and this fragment never reads its arguments.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    // ======================================================================================
    // Public Methods
    // ======================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View macFragmentView = inflater.inflate(R.layout.fragment_leaderboards, container, false);
        mActivity = getActivity();
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        // Both references use the event id saved in preferences. If a lookup throws, the exception
        // is only printed, and any reference not yet assigned stays null.
        try {
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantPoints(ConferenceApplication
                            .getInstance().getRootFirebaseDatabaseReference(),
                            ConstantsHelper.getPrefsEventId(mActivity));
            eventParticipantDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantsDatabaseReference(ConferenceApplication
                            .getInstance().getRootFirebaseDatabaseReference(),
                            ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewWinnersButton = macFragmentView.findViewById(R.id.button_view_game_mechanics);
        swipeRefreshLayout = macFragmentView
                .findViewById(R.id.swipe_refresh_layout_leaderboards);
        progressBar = macFragmentView.findViewById(R.id.progress_bar);
        recyclerView = macFragmentView.findViewById(R.id.recycler_view_leaderboard);
        mActivity = getActivity();
        // Default vertical list; entries appear in the order they are passed to the adapter's
        // setData.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        leaderboardEntryObjectArrayList = new ArrayList<>();
        // Starts empty; rows appear only when a load reaches the profile step and calls setData.
        leaderboardUsersAdapter = new LeaderboardUsersAdapter(mActivity);
        recyclerView.setAdapter(leaderboardUsersAdapter);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Leaderboard", false);

        // Opens the game mechanics screen in place of this one.
        viewWinnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                FragmentNavigationHelper
                        .changeFragment(getActivity(), gameMechanicsFragment);
            }
        });

        // A swipe reruns the whole load from the points read. The swipe indicator is already
        // spinning, so getProfilePoints leaves the progress bar hidden in that case.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                getProfilePoints();
            }
        });

        return macFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen from another fragment reloads the board
        // from scratch.
        getProfilePoints();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the info item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The info item opens OptimizedLeaderboardsFragment. The method returns false for every
        // item, so no selection is reported as consumed here.
        if (itemId == R.id.item_info) {
            OptimizedLeaderboardsFragment optimizedLeaderboardsFragment = OptimizedLeaderboardsFragment.newInstance();
            FragmentNavigationHelper.changeFragment(mActivity, optimizedLeaderboardsFragment, optimizedLeaderboardsFragment.getTag());
        }
        return false;
    }

    // ======================================================================================
    // Private Methods
    // ======================================================================================

    /**
     * Includes Step A
     * <p>
     * Gets the Event Participant Points from Firebase and saves them per participant in a list.
     * <p>
     * Then calls checkIfWinner(0)
     */
    private void getProfilePoints() {

        // A swipe-started load already shows its own indicator, so only other loads show the
        // progress bar.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Old rows are cleared before the read so the list stays empty while the new load runs.
        if (leaderboardEntryObjectArrayList != null) {
            leaderboardEntryObjectArrayList.clear();
        }

        if (leaderboardUsersAdapter != null) {
            leaderboardUsersAdapter.clearData();
        }

        if (eventParticipantPointsDatabaseReference != null) {
            // The value is captured so the callbacks can tell whether a newer load has started
            // since this read.
            final int generation = ++loadGeneration;
            Query query = eventParticipantPointsDatabaseReference;
            // keepSynced(true) asks the Firebase client to keep a local copy of this node up to
            // date, so later reads can be answered from it.
            query.keepSynced(true);
            // A single-value listener fires once with the whole points node and then detaches.
            query.addListenerForSingleValueEvent(new ValueEventListener() {

                // adds to list
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // A newer load has started since this read, and its own read fills the list.
                    if (generation != loadGeneration) {
                        return;
                    }

                    // A missing node, a node with no children, or no entries built all end the
                    // load here by hiding both indicators on the UI thread.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {

                            // Each child is one participant, keyed by the id that the winner,
                            // profile and image steps reuse. Each grandchild is one points record,
                            // so a participant with three records yields one entry holding three
                            // EventParticipantPoints.
                            for (DataSnapshot eventuserDS : dataSnapshot.getChildren()) {
                                List<EventParticipantPoints> eventParticipantPointsArrayList = new ArrayList<>();

                                for (DataSnapshot eventuserDataSnap : eventuserDS.getChildren()) {
                                    eventParticipantPointsArrayList
                                            .add(new EventParticipantPoints(eventuserDataSnap, eventuserDS.getKey()));
                                }

                                LeaderboardEntryObject leaderboardEntryObject
                                        = new LeaderboardEntryObject(eventParticipantPointsArrayList);
                                leaderboardEntryObject.setEventuserKey(eventuserDS.getKey());

                                leaderboardEntryObjectArrayList
                                        .add(leaderboardEntryObject);
                            }

                            if (leaderboardEntryObjectArrayList.size() > 0) {

                                // STEP_A is 0, so the winner check starts at the first entry.
                                checkIfWinner(STEP_A);
                            } else {

                                // No leaderboard entry objects were created.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {

                            // No points found in the database.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {

                        // No points found in the database.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                    // Errors are always logged. The indicators are hidden only if this is still
                    // the latest load, so an old failure cannot stop a newer load's spinner.
                    android.util.Log.e("Points", databaseError.getMessage());
                    android.util.Log.e("Points", databaseError.getDetails());
                    if (generation == loadGeneration) {
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else {

            // The points reference is null because its lookup failed, so there is nothing to read
            // and the load ends at once.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Includes Step B
     * <p>
     * Checks if the leaderboard entry winner is already listed as a winner
     *
     * @param count : iterator
     */
    private void checkIfWinner(final int count) {

        try {
            // Step B reads one participant record per call and continues from the callback, so
            // only one read of this chain is pending at a time. With three entries it reads index
            // 0, then 1, then 2, and at index 2 checkNextIfWinner moves on to filtering.
            if (count < leaderboardEntryObjectArrayList.size()) {

                // The event id here comes from the application's current event, while onCreateView
                // used the id saved in preferences.
                Query query = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication
                        .getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId())
                        .child(leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                query.keepSynced(true);
                query.addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // User has not been set as Winner
                                if (dataSnapshot == null ||
                                        dataSnapshot.getValue() == null) {
                                    // No record for this participant leaves the entry's winner
                                    // flag untouched.
                                    checkNextIfWinner(count);
                                } else {

                                    // The bound is checked again because a new load can clear the
                                    // list while this read is pending. If the list is now too
                                    // short, this chain stops without reaching the next step.
                                    if (count < leaderboardEntryObjectArrayList.size()) {
                                        if (leaderboardEntryObjectArrayList.get(count) != null) {

                                            // A record with won_at_timestamp marks the entry as a
                                            // winner and stores the value. The cast to Long
                                            // matches how the Firebase client returns whole
                                            // numbers; a value of any other type makes the cast
                                            // throw inside the callback.
                                            if (dataSnapshot.hasChild("won_at_timestamp")) {
                                                leaderboardEntryObjectArrayList.get(count).setAlreadyAWinner(true);
                                                leaderboardEntryObjectArrayList.get(count).setWonAtTimestamp((Long) dataSnapshot.child
                                                        ("won_at_timestamp").getValue());
                                            } else {
                                                leaderboardEntryObjectArrayList.get(count).setAlreadyAWinner(false);
                                            }
                                        }

                                        checkNextIfWinner(count);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                // A failed read leaves this entry's winner flag unchanged and the
                                // chain continues.
                                Log.e("Winner", databaseError.getDetails());
                                Log.e("Winner", databaseError.getMessage());

                                // even there is an error on this entry, we still want to move on
                                checkNextIfWinner(count);
                            }
                        }
                );
            }
        } catch (IndexOutOfBoundsException e) {
            // Only guards the synchronous get(count). Exceptions thrown later inside the listeners
            // are outside this try.
            e.printStackTrace();
        }
    }

    /**
     * Checks the entry after count, or, after the last entry, ends the chain. Sorting before the
     * cut keeps the highest totals. For example, 25 entries become the 20 with the most points,
     * highest first.
     */
    private void checkNextIfWinner(int count) {
        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
            checkIfWinner(count + 1);
        } else {
            // filterLeaderboardList, called with false, decides which entries stay. Wrapping its
            // result in a new ArrayList makes the field a list this class can sort and cut.
            leaderboardEntryObjectArrayList = new ArrayList
                    <>(LeaderboardEntryObject.filterLeaderboardList
                    (leaderboardEntryObjectArrayList, false));

            sortByPoints();

            // Copying the subList into a new ArrayList gives a list independent of the longer one
            // it came from.
            if (leaderboardEntryObjectArrayList.size() > 20) {
                leaderboardEntryObjectArrayList = new ArrayList
                        <>(leaderboardEntryObjectArrayList.subList(0, 20));
            }

            // Starts Step C at the first of the remaining entries.
            callUserDetailsListener(0);
        }
    }

    /**
     * Another load path that reads whole participant records, builds one entry from each, then
     * filters, sorts, cuts to 20 and goes straight to the profile step without the winner check.
     * It clears the list and adapter without null checks and reads
     * eventParticipantDatabaseReference directly, so it needs onCreateView to have set them.
     */
    private void getAllEventParticipants() {

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        leaderboardEntryObjectArrayList.clear();
        leaderboardUsersAdapter.clearData();

        // The server returns children in ascending total_points order; sortByPoints below reverses
        // this to highest first.
        Query query = eventParticipantDatabaseReference.orderByChild("total_points");
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // Entries are built in a temporary list, and the field is replaced only after
                    // filtering.
                    ArrayList<LeaderboardEntryObject> tempLeaderboardEntryObjectList = new ArrayList<>();
                    for (DataSnapshot eventParticipantDataSnap : dataSnapshot.getChildren()) {
                        tempLeaderboardEntryObjectList.add(new LeaderboardEntryObject(eventParticipantDataSnap));
                    }

                    leaderboardEntryObjectArrayList = new ArrayList
                            <>(LeaderboardEntryObject.filterLeaderboardList
                            (tempLeaderboardEntryObjectList, false));

                    sortByPoints();

                    if (leaderboardEntryObjectArrayList.size() > 20) {
                        leaderboardEntryObjectArrayList = new ArrayList
                                <>(leaderboardEntryObjectArrayList.subList(0, 20));
                    }

                    callUserDetailsListener(0);
                } else {

                    // No points found in the database.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Winner", databaseError.getDetails());
                Log.e("Winner", databaseError.getMessage());
            }
        });
    }

    /**
     * Includes Step C
     * <p>
     * Loads the user details for each leaderboard entry
     *
     * @param count : iterator
     */
    private void callUserDetailsListener(final int count) {

        try {

            // Step C reads one profile per call and chains through callbacks like Step B. Both
            // callers cut the list to 20 before it starts.
            if (count < leaderboardEntryObjectArrayList.size()) {


                // Profiles are looked up by the same participant key used for the points and
                // winner records.
                Query query = DatabaseTablesHelper.getUserDetailsDatabaseReference
                        (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                                leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                query.keepSynced(true);
                query.addListenerForSingleValueEvent
                        (new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (count < leaderboardEntryObjectArrayList.size()) {
                                    if (leaderboardEntryObjectArrayList.get(count) != null) {

                                        // getValue(User.class) maps the node onto a User and gives
                                        // null when the node is missing. An entry with a null user
                                        // gets no image URL in getImageUri.
                                        leaderboardEntryObjectArrayList.get(count)
                                                .setEventUser(dataSnapshot.getValue(User.class));

                                    }
                                    if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                        callUserDetailsListener(count + 1);
                                    } else {

                                        // Sorted before display so the adapter receives entries
                                        // highest total first.
                                        sortByPoints();

                                        // we are calling the progress bar again just in case
                                        // something went wrong before
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // This hides the indicators even if an earlier step
                                                // left them showing.
                                                progressBar.setVisibility(View.GONE);
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        });

                                        // The adapter is filled here so names and points show
                                        // before any image URL has been fetched.
                                        if (leaderboardEntryObjectArrayList.size() > 20) {
                                            ArrayList<LeaderboardEntryObject> temp =
                                                    new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                            leaderboardUsersAdapter.setData(temp);
                                        } else {
                                            leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
                                        }

                                        // The copy holds the same entry objects, since the
                                        // ArrayList copy constructor copies references. Image URLs
                                        // set through it therefore reach the entries already given
                                        // to the adapter.
                                        getImageUri(0, new ArrayList<>(leaderboardEntryObjectArrayList));
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                // A failed profile read leaves that entry without a user. A
                                // failure on the last entry goes straight to the image step, which
                                // fills the adapter when it finishes.
                                android.util.Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                                android.util.Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());

                                // even there is an error on this user, we still want to move on
                                // with showing the others

                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    callUserDetailsListener(count + 1);
                                } else {
                                    getImageUri(0, new ArrayList<>(leaderboardEntryObjectArrayList));
                                }
                            }
                        });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches each entry's profile image download URL from Firebase Storage, one entry at a time,
     * and stores it on the entry's user. The parameter has the same name as the field and hides
     * it, so here the name means the copy passed in, which a new load clearing the field does not
     * shrink; sortByPoints still works on the field.
     */
    private void getImageUri(final int count, final List<LeaderboardEntryObject>
            leaderboardEntryObjectArrayList) {

        try {
            if (count < leaderboardEntryObjectArrayList.size()) {

                // getDownloadUrl returns a Task. Its success or failure listener runs once, and
                // each continues the chain with the next index.
                StorageHelper.getStorageRefForUsers
                        (ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey())
                        .getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {

                                if (count < leaderboardEntryObjectArrayList.size()) {
                                    try {

                                        // A null URI, or an entry without a user, leaves that
                                        // entry's image unset and moves on.
                                        if (uri != null) {
                                            if (count < leaderboardEntryObjectArrayList.size()) {
                                                if (leaderboardEntryObjectArrayList.get(count) != null
                                                    && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {

                                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                                }
                                            }
                                        }

                                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                            // Each step gets a new copy of the current list, so
                                            // later steps do not depend on the list object used by
                                            // earlier ones.
                                            getImageUri(count + 1, new ArrayList<>(leaderboardEntryObjectArrayList));
                                        } else {

                                            // After the last entry the load is finished, so the
                                            // indicators are hidden on the UI thread.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    progressBar.setVisibility(View.GONE);
                                                    swipeRefreshLayout.setRefreshing(false);
                                                }
                                            });

                                            // Second adapter update, now with image URLs. The
                                            // adapter gets a copy capped at 20 entries.
                                            if (leaderboardEntryObjectArrayList.size() > 20) {
                                                ArrayList<LeaderboardEntryObject>
                                                        temp = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                                leaderboardUsersAdapter.setData(temp);
                                            } else {
                                                leaderboardUsersAdapter.setData
                                                        (new ArrayList<>(leaderboardEntryObjectArrayList));
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        // if something went wrong, we still want to move on

                                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                            getImageUri(count + 1, new ArrayList<>(leaderboardEntryObjectArrayList));
                                        } else {

                                            // A NullPointerException in the success path is
                                            // handled like a failed fetch. At the last entry the
                                            // field is sorted, while the adapter below receives
                                            // this method's copy.
                                            sortByPoints();

                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    progressBar.setVisibility(View.GONE);
                                                    swipeRefreshLayout.setRefreshing(false);
                                                }
                                            });

                                            if (leaderboardEntryObjectArrayList.size() > 20) {
                                                ArrayList<LeaderboardEntryObject>
                                                        temp = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                                leaderboardUsersAdapter.setData(temp);
                                            } else {
                                                leaderboardUsersAdapter.setData
                                                        (new ArrayList<>(leaderboardEntryObjectArrayList));
                                            }
                                        }
                                    }
                                }

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {

                                // if something went wrong, we still want to move on
                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    getImageUri(count + 1, new ArrayList<>(leaderboardEntryObjectArrayList));
                                } else {

                                    sortByPoints();

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });

                                    // Same cap of 20 entries and same copying as in the success
                                    // path.
                                    if (leaderboardEntryObjectArrayList.size() > 20) {
                                        ArrayList<LeaderboardEntryObject> temp =
                                                new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                        leaderboardUsersAdapter.setData(temp);
                                    } else {
                                        leaderboardUsersAdapter.setData
                                                (new ArrayList<>(leaderboardEntryObjectArrayList));
                                    }
                                }
                            }
                        });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isChangingConfigurations() is true while the activity is recreated, for example on
        // rotation, so the cache is kept in that case.
        if (!mActivity.isChangingConfigurations()) {
            // Empties the whole app cache directory, not only files written by this screen.
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Depth-first delete: each file is removed, each subdirectory is handled recursively, then the
     * given path itself is deleted. Only the result of that last delete is returned, and failed
     * child deletes are ignored. For cache/a.tmp and cache/img/b.png it deletes a.tmp, b.png, img,
     * then cache. listFiles() returns null on an I/O error, and then only the final delete is
     * tried.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * sort by points in descending order
     */
    private void sortByPoints() {
        // Comparing o2 to o1 gives descending order, so totals 5, 12 and 8 become 12, 8, 5. A pair
        // where either entry or either total is null counts as equal. A
        // ConcurrentModificationException from ArrayList sorting is only printed.
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                    if (o1 != null && o2 != null &&
                            o1 != null && o2 != null) {
                        if (o1.getTotalEventUserPoints() != null && o2.getTotalEventUserPoints() != null)
                            return o2.getTotalEventUserPoints().compareTo(o1.getTotalEventUserPoints());

                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed as the starting index of the winner check, so its value must stay 0 for the first
     * entry to be checked.
     */
    private static final int STEP_A = 0;
    private static final int STEP_B = 1;
    private static final int STEP_C = 2;
}
