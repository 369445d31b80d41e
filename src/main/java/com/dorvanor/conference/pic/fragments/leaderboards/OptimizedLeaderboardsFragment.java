/*
 * Shows the current event's leaderboard by reading the 20 participants with the highest
 * total_points from Firebase Realtime Database and sorting them highest first. It then fetches
 * each participant's user details one at a time, and after that each participant's photo download
 * URL from Firebase Storage, also one at a time. Each chain passes its results to the adapter when
 * it reaches the last entry. A load starts from onStart or from swipe-to-refresh, and it relies on
 * the views, list and adapter that onCreateView sets up. The loadGeneration counter lets callbacks
 * from an older load see that a newer one has begun and stop.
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
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.LeaderboardUsersAdapter;
import com.dorvanor.conference.pic.fragments.GameMechanicsFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;
import com.dorvanor.conference.pic.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class OptimizedLeaderboardsFragment extends Fragment
{
    public final String TAG = OptimizedLeaderboardsFragment.class.getSimpleName();

    private Activity mActivity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    /**
     * Node of the current event's participants, resolved in onCreateView. It stays null if that
     * lookup threw, and then getProfilePoints only hides the loading indicators.
     */
    private DatabaseReference eventParticipantDatabaseReference;

    /**
     * Working list shared by the query callback and both chains, which read and write it by index.
     * It is cleared at the start of every load.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;

    private RecyclerView recyclerView;

    private LeaderboardUsersAdapter leaderboardUsersAdapter;

    private Button viewWinnersButton;

    private static final int STEP_A = 0;
    private static final int STEP_B = 1;
    private static final int STEP_C = 2;

    /**
     * Load counter, raised only in getProfilePoints. Each callback compares the value it captured
     * with this one and returns early when they differ.
     */
    private int loadGeneration;



    //-----------------------------------------------------------------------------------------
    // Public Methods

    // When we want to create a new instance of this fragment
    public static OptimizedLeaderboardsFragment newInstance()
    {
        // Sets an empty Bundle as arguments, so the fragment carries no parameters.
        OptimizedLeaderboardsFragment fragment = new OptimizedLeaderboardsFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    //-----------------------------------------------------------------------------------------
    // Methods that Override Lifecycle Methods

    // When the Fragment is Created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }



    // When the Fragment is Created and we want a View to return
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate & Initialize the View
        View currentView = inflater.inflate(R.layout.fragment_leaderboards, container, false);

        // Initialize the Activity
        mActivity = getActivity();

        // Initialize the Options Menu
        setHasOptionsMenu(true);

        // Any failure while building the reference, such as a missing event id preference, is
        // printed and swallowed. The reference then stays null.
        try
        {
            // Initialize the Firebase Database Reference
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Initialize the Views
        viewWinnersButton = (Button) currentView.findViewById(R.id.button_view_game_mechanics);
        swipeRefreshLayout = (SwipeRefreshLayout) currentView.findViewById(R.id.swipe_refresh_layout_leaderboards);
        progressBar = (ProgressBar) currentView.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) currentView.findViewById(R.id.recycler_view_leaderboard);

        mActivity = getActivity();

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // The list and adapter are created here, before onStart runs, so getProfilePoints can
        // clear and fill them.
        leaderboardEntryObjectArrayList = new ArrayList<>();

        leaderboardUsersAdapter = new LeaderboardUsersAdapter(mActivity);

        recyclerView.setAdapter(leaderboardUsersAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Leaderboard", false);

        viewWinnersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Initialize the game mechanics fragment
                GameMechanicsFragment currentFragment = GameMechanicsFragment.newInstance();

                // Move to the game mechanics fragment
                FragmentNavigationHelper.changeFragment(getActivity(), currentFragment);
            }
        });

        // Pull-to-refresh starts a full new load, which makes earlier callbacks stale.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Initiate the call to the database
                getProfilePoints();
            }
        });

        // Return the inflated view for this fragment
        return currentView;
    }



    /**
     * Reloads every time the fragment becomes started again, for example when the user comes back
     * from another fragment.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Initiate the call to the database
        getProfilePoints();
    }



    // When the options Menu is created
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the item_info entry that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }



    // When an Options Menu is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When the right option is selected, change the fragment
        if(item.getItemId() == R.id.item_info)
        {
            // Initialize the winning board fragment
            LimitedLeaderboardWinnersFragment currentFragment = LimitedLeaderboardWinnersFragment.newInstance();

            // Move to the winning board fragment
            FragmentNavigationHelper.changeFragment(mActivity, currentFragment,  currentFragment.getTag());
        }

        // Returns false for every item, including item_info, so menu processing is not marked as
        // consumed.
        return false;
    }


    //-----------------------------------------------------------------------------------------
    // Private Methods

    private void getProfilePoints()
    {
        Log.e(TAG, "Querying Profile Points");

        // Pre-increment gives this load a new number. The value is captured as final so the
        // anonymous listeners below can compare it with loadGeneration.
        final int generation = ++loadGeneration;

        // When the user pulled to refresh, the swipe spinner is already showing and is kept.
        // Otherwise the progress bar is shown, so only one indicator appears at a time.
        if(swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(true);
        else
            progressBar.setVisibility(View.VISIBLE);

        // The list and adapter are emptied before the query, so rows from the previous load do not
        // stay on screen or get duplicated.
        if(leaderboardEntryObjectArrayList != null)
            leaderboardEntryObjectArrayList.clear();

        if(leaderboardUsersAdapter != null)
            leaderboardUsersAdapter.clearData();

        if(eventParticipantDatabaseReference != null)
        {
            // orderByChild sorts ascending, so limitToLast(20) keeps the 20 largest totals but in
            // ascending order. That is why sortByPoints runs after the results arrive.
            Query points = eventParticipantDatabaseReference.orderByChild("total_points").limitToLast(20);

            // Keeps this query's data synced in the local cache, so later single-value reads can
            // be answered from it.
            points.keepSynced(true);

            points.addListenerForSingleValueEvent(new ValueEventListener()
            {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot)
                {
                    // Drops results from a superseded load. Example: two quick refreshes give
                    // generations 1 and 2. When the first result arrives, 1 is not equal to 2, so
                    // it returns instead of appending a second set of entries to the shared list.
                    if(generation != loadGeneration)
                        return;

                    if(dataSnapshot != null && dataSnapshot.getValue() != null)
                    {
                        Log.e(TAG, "Received Profile Points");

                        if(dataSnapshot.getChildrenCount() > 0)
                        {
                            for(DataSnapshot individualEventuser : dataSnapshot.getChildren())
                            {
                                // Each child becomes one entry. Point and key extraction happen
                                // inside LeaderboardEntryObject.
                                leaderboardEntryObjectArrayList.add(new LeaderboardEntryObject(individualEventuser));
                            }

                            if(leaderboardEntryObjectArrayList.size() > 0)
                            {
                                // Sorting before the details chain fixes the index order that both
                                // chains and the adapter use.
                                sortByPoints();

                                    Log.e(TAG, "Calling Details Listener");
                                    callUserDetailsListener(0);
                            }
                            else
                            {
                                // Each path that ends here without data hides both indicators, so
                                // the spinner never stays visible.
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        swipeRefreshLayout.setRefreshing(false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                        else
                        {
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    swipeRefreshLayout.setRefreshing(false);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    else
                    {
                        // A null value means the participants node has no data for this event.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                swipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError)
                {
                    // Errors are logged before the generation check, so failures from stale loads
                    // still show in the log.
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());

                    if(generation != loadGeneration)
                        return;

                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        else
        {
            // Without a participants reference no query can run, so loading ends at once.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }



    /**
     * Reads one user's details at index startFrom, and its callback calls this method again for
     * the next index, so reads run in order rather than in parallel. The entry that finishes the
     * list, by success or by cancellation, hides the indicators, gives the list to the adapter and
     * starts getImageUri at 0. The generation is read without incrementing, because this chain
     * belongs to the load that started it.
     */
    private void callUserDetailsListener(final int startFrom)
    {
        final int generation = loadGeneration;

        try
        {
            // If a newer load has cleared the list, the index is past the end and the chain
            // quietly stops.
            if(startFrom < leaderboardEntryObjectArrayList.size())
            {
                // Looks up the user record by the entry's event-user key.
                Query userDetails = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), leaderboardEntryObjectArrayList.get(startFrom).getEventuserKey());

                userDetails.keepSynced(true);

                userDetails.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        if(generation != loadGeneration)
                            return;

                        // A missing user record leaves eventUser unset on the entry. The chain
                        // still moves to the next index.
                        if(dataSnapshot.getValue() != null && startFrom < leaderboardEntryObjectArrayList.size() && leaderboardEntryObjectArrayList.get(startFrom) != null)
                            leaderboardEntryObjectArrayList.get(startFrom).setEventUser(dataSnapshot.getValue(User.class));

                        // Example with 3 entries: the calls go 0, then 1, then 2. At index 2 the
                        // test 3 < 3 fails, so this callback finishes the chain.
                        if((startFrom + 1) < leaderboardEntryObjectArrayList.size())
                            callUserDetailsListener((startFrom + 1));
                        else
                        {
                            Log.e(TAG, "Gotten All Details");
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });


                            // Passes the working list itself. The image chain later passes copies
                            // instead.
                            leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);

                            getImageUri(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());

                        if(generation != loadGeneration)
                            return;

                        // A cancelled read for one user skips that user, so a single failure does
                        // not stall the rest of the chain.
                        if((startFrom + 1) < leaderboardEntryObjectArrayList.size())
                            callUserDetailsListener((startFrom + 1));
                        else
                        {
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });

                            leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);

                            getImageUri(0);
                        }
                    }
                });
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            // An out-of-range index while building the reference is printed, and the chain ends
            // without hiding the indicators.
            e.printStackTrace();
        }
    }



    /**
     * Same one-at-a-time chaining as callUserDetailsListener, but it requests each user's photo
     * download URL from Storage. Success, a caught NullPointerException and a failure all move to
     * the next index. The one that finishes the list hides the indicators and gives the adapter a
     * fresh copy of at most 20 entries.
     */
    private void getImageUri(final int startFrom)
    {
        final int generation = loadGeneration;

        try
        {
            if(startFrom < leaderboardEntryObjectArrayList.size())
            {
                StorageReference userPhotoStorageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(startFrom).getEventuserKey());

                userPhotoStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                {
                    @Override
                    public void onSuccess(Uri uri)
                    {
                        if(generation != loadGeneration)
                            return;

                        if(startFrom < leaderboardEntryObjectArrayList.size())
                        {
                            try
                            {
                                // Entries whose details read failed have no eventUser, so their
                                // URI is dropped rather than stored.
                                if(uri != null && startFrom < leaderboardEntryObjectArrayList.size() && leaderboardEntryObjectArrayList.get(startFrom) != null && leaderboardEntryObjectArrayList.get(startFrom).getEventUser() != null)
                                    leaderboardEntryObjectArrayList.get(startFrom).getEventUser().setImageUrl(uri);

                                if((startFrom + 1) < leaderboardEntryObjectArrayList.size())
                                    getImageUri((startFrom + 1));
                                else
                                {
                                    // Stop the loading indicator
                                    mActivity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });


                                    // subList returns a view of the working list, so it is wrapped
                                    // in a new ArrayList. Because of that, later clears of the
                                    // working list do not change what the adapter holds.
                                    if(leaderboardEntryObjectArrayList.size() > 20)
                                    {
                                        ArrayList<LeaderboardEntryObject> newList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                        leaderboardUsersAdapter.setData(newList);
                                    }
                                    else
                                        leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                }
                            }
                            catch(NullPointerException e)
                            {
                                // A NullPointerException while storing the URI or moving on is
                                // treated like a failure: continue with the next index, or finish.
                                if((startFrom + 1) < leaderboardEntryObjectArrayList.size())
                                    getImageUri((startFrom + 1));
                                else
                                {
                                    // This path re-sorts before publishing. The success path
                                    // publishes the order set in getProfilePoints.
                                    sortByPoints();

                                    // Stop the loading indicator
                                    mActivity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressBar.setVisibility(View.GONE);
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });


                                    if(leaderboardEntryObjectArrayList.size() > 20)
                                    {
                                        ArrayList<LeaderboardEntryObject> newList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                        leaderboardUsersAdapter.setData(newList);
                                    }
                                    else
                                        leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                                }
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception exception)
                    {
                        // A failed URL request, such as a user without a stored photo, skips that
                        // user. When it is the last index, the list is sorted and published.
                        if(generation != loadGeneration)
                            return;

                        if((startFrom + 1) < leaderboardEntryObjectArrayList.size())
                            getImageUri((startFrom + 1));
                        else
                        {
                            sortByPoints();

                            // Stop the loading indicator
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });


                            if(leaderboardEntryObjectArrayList.size() > 20)
                            {
                                ArrayList<LeaderboardEntryObject> newList = new ArrayList<>(leaderboardEntryObjectArrayList.subList(0, 20));

                                leaderboardUsersAdapter.setData(newList);
                            }
                            else
                                leaderboardUsersAdapter.setData(new ArrayList<>(leaderboardEntryObjectArrayList));
                        }
                    }
                });
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // isChangingConfigurations is true during rotation and similar recreations. The cache is
        // wiped only when the stop is not part of such a change.
        if(!mActivity.isChangingConfigurations())
            deleteTempFiles(mActivity.getCacheDir());
    }



    /**
     * Deletes depth-first: files and subfolders first, then the given path itself. File.delete
     * fails on a non-empty directory, so this order is needed. When called with getCacheDir, the
     * cache folder itself is removed as well. The return value reflects only the top-level delete.
     */
    private boolean deleteTempFiles(File file)
    {
        if(file.isDirectory())
        {
            // listFiles returns null on an I/O error or when the path is not a directory. In that
            // case only the final delete is attempted.
            File[] files = file.listFiles();

            if(files != null)
            {
                for(File child : files)
                {
                    if(child.isDirectory())
                        deleteTempFiles(child);
                    else
                        child.delete();
                }
            }
        }

        return file.delete();
    }



    // Sort the entries by total points, highest first
    private void sortByPoints()
    {
        try
        {
            // Comparing other to one reverses the natural order, so the result is descending.
            // Example: for entries with 30 and 50, compare returns 50.compareTo(30), which is
            // greater than 0, so 50 comes first. Entries that are null or have null points compare
            // as equal, and Collections.sort is stable, so they keep their relative positions.
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>()
            {
                @Override
                public int compare(LeaderboardEntryObject one, LeaderboardEntryObject other)
                {
                    if(one != null && other != null)
                    {
                        if(one.getTotalEventUserPoints() == null || other.getTotalEventUserPoints() == null)
                            return 0;

                        return other.getTotalEventUserPoints().compareTo(one.getTotalEventUserPoints());
                    }

                    return 0;
                }
            });
        }
        catch(ConcurrentModificationException e)
        {
            // A concurrent change during sorting is printed and ignored, and the list may stay
            // partly ordered.
            e.printStackTrace();
        }
    }
}
