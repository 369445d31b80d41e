/*
 * Builds a winners list for the current event from the Firebase Realtime Database and shows it in
 * a RecyclerView. The participant query keeps the 20 children with the highest won_at_timestamp
 * values and filters them. Sequential callback chains then enrich each entry by index: the user
 * record first, then the profile image download URL, each step starting the next index only when
 * the previous one ends. All steps share leaderboardEntryObjectArrayList and end by sorting it by
 * points and handing it to the adapter. getStreamData is a separate chain that downloads each
 * photo into the cache directory to read its EXIF orientation, and onStop deletes those temp
 * files.
 */
package com.dorvanor.conference.pic.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StreamDownloadTask;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.pageadapters.LeaderboardPageAdapter;
import com.dorvanor.conference.pic.adapters.recycleradapters.LeaderboardWinnersAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.ExifUtil;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;
import com.dorvanor.conference.pic.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LimitedLeaderboardWinnersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LimitedLeaderboardWinnersFragment extends Fragment {

    /**
     * Captured in onCreateView and used later for the cache directory, preferences and
     * runOnUiThread calls from async callbacks.
     */
    private Activity mActivity;

    private TabLayout mTabLayout;
    /**
     * Passed to setupViewPager each time a loading chain finishes.
     */
    private ViewPager mViewPager;

    /**
     * Recreated on every setupViewPager call.
     */
    private LeaderboardPageAdapter leaderboardPageAdapter;

    private ProgressBar progressBar;
    /**
     * eventParticipantDatabaseReference stays null if its lookup throws in onCreateView, and then
     * nothing is loaded.
     */
    private DatabaseReference eventParticipantDatabaseReference, eventParticipantPointsDatabaseReference;

    /**
     * Shared by every callback chain, which reads and updates entries by index; it is cleared and
     * replaced whenever participants are reloaded.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;

    private RecyclerView recyclerView;
    private LeaderboardWinnersAdapter leaderboardUsersAdapter;
    /**
     * Made visible when there are no winners to show.
     */
    private TextView emptyText;

    public LimitedLeaderboardWinnersFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LimitedLeaderboardWinnersFragment.
     */
    public static LimitedLeaderboardWinnersFragment newInstance() {
        // No arguments bundle is set here, so onCreate skips its argument branch for instances
        // made by this factory.
        return new LimitedLeaderboardWinnersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any list read from the "leadership_object" argument is replaced by a new empty list in
        // onCreateView before loading starts.
        if (getArguments() != null) {
            leaderboardEntryObjectArrayList = getArguments().getParcelableArrayList("leadership_object");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_winners_leaderboards, container, false);

        // Stored before the database lookup, because the event id is read from preferences through
        // the activity.
        mActivity = getActivity();

        // Any failure building the reference is only printed; the reference stays null and the
        // check below skips loading.
        try {
            eventParticipantDatabaseReference = DatabaseTablesHelper.
                    getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = v.findViewById(R.id.progress_bar);
        mViewPager = v.findViewById(R.id.viewpager);
        mTabLayout = v.findViewById(R.id.tabs);
        FragmentNavigationHelper.setToolbarTitle(getActivity(),"Winners", false);

        // A fresh list on every view creation, so a recreated view does not show entries from an
        // earlier load.
        leaderboardEntryObjectArrayList = new ArrayList<>();
        recyclerView = v.findViewById(R.id.recycler_view_leaderboard);
        emptyText = v.findViewById(R.id.textview_empty_state_text);
        leaderboardUsersAdapter = new LeaderboardWinnersAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(leaderboardUsersAdapter);

        // Loading needs the participant reference; without it the view keeps its initial state.
        if (eventParticipantDatabaseReference != null) {
            getAllEventParticipants();
        }

        return v;
    }

    /**
     * Starts the whole load: it fetches participants once, filters them, and hands off to the
     * user-details chain or shows the empty state.
     */
    private void getAllEventParticipants() {
        progressBar.setVisibility(View.VISIBLE);
        leaderboardEntryObjectArrayList.clear();
        // orderByChild sorts ascending, so limitToLast(20) keeps the 20 participants with the
        // largest won_at_timestamp values, or fewer if the event has fewer.
        Query eventParticipants = eventParticipantDatabaseReference.orderByChild("won_at_timestamp").limitToLast(20);
        // keepSynced keeps this query's data cached locally and synced, so later reads can be
        // served from the local copy.
        eventParticipants.keepSynced(true);
        eventParticipants.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the node has no participants; only the spinner is hidden in
                // that case.
                if (dataSnapshot != null && dataSnapshot.getValue() != null){
                    for (DataSnapshot document : dataSnapshot.getChildren()) {
                        LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(document);
                        leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                    }
                    // The filtered copy replaces the field, so every later index refers to the
                    // filtered list, not the raw query result.
                    leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<LeaderboardEntryObject>(leaderboardEntryObjectArrayList), true);
                    if (leaderboardEntryObjectArrayList.size() > 0) {
                        // Index 0 starts the sequential per-user lookups; the rest of the chain
                        // continues from callbacks.
                        callUserDetailsListener(0);
                    } else {
                        showEmptyText();
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Both the error details and the message are logged before the empty state is
                // shown.
                Log.e("Winner", databaseError.getDetails());
                Log.e("Winner", databaseError.getMessage());
                showEmptyText();
            }
        });
    }

    /**
     * Loads the User record for the entry at count, and only from its callback moves on to count +
     * 1, so one request is in flight at a time. For a list of three, indexes 0, 1 and 2 run in
     * order; after index 2 the list is sorted, the adapter is filled and the image URL chain
     * starts at 0. An index at or past the end does nothing.
     */
    private void callUserDetailsListener(final int count) {
        if (count < leaderboardEntryObjectArrayList.size()) {
            try {
                Query getUserDetails = DatabaseTablesHelper.
                        getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                getUserDetails.keepSynced(true);
                getUserDetails.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // If the user node is missing, getValue yields null and the entry gets no
                        // user, which makes the image step skip that entry's URL.
                        if (leaderboardEntryObjectArrayList.get(count)  != null) {
                            leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                        }
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            // The adapter receives the list before image URLs exist; getImageUri
                            // fills them in and calls setupViewPager again when it finishes.
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Detail", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Detail", "DB Error Message: " + databaseError.getMessage());
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            callUserDetailsListener(count + 1);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                            getImageUri(0);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the storage download URL of each user's image, one index at a time, and stores it
     * on that entry's User. Success and failure both advance to count + 1; after the last index
     * the list is re-sorted and passed to the adapter again, without starting another chain.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey()). getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // Checked again because the callback runs later, and the field can
                                // be cleared and replaced by a reload in the meantime.
                                if (count < leaderboardEntryObjectArrayList.size()) {
                                    // An entry whose User did not load keeps no image URL but
                                    // still advances the chain.
                                    if (uri != null && count < leaderboardEntryObjectArrayList.size()
                                            && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                        leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                    }
                                    if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                        getImageUri(count + 1);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            getImageUri(count + 1);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                        }
                    }
                });
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the image of the entry at count into a temp file, reads its EXIF orientation,
     * deletes the file and continues with count + 1. Every outcome, whether success, missing EXIF
     * data, a parse error, a failed download, a bad index or an IOException, either advances the
     * chain or, at the last index, sorts, hides the spinner and updates the adapter.
     */
    private void getStreamData(final int count) {
        try {
            try {
                // With a null suffix createTempFile uses ".tmp", so a key "abc123" gives a name
                // such as "abc123" plus random digits and ".tmp"; onStop matches files by exactly
                // that prefix and suffix.
                final File file = File.createTempFile(leaderboardEntryObjectArrayList.get(count).getEventuserKey(), null, mActivity.getCacheDir());
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey()).
                        getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        if (file != null) {
                            try {
                                Metadata metadata = ImageMetadataReader.readMetadata(file);
                                // An image with no EXIF IFD0 directory takes the else branch and
                                // keeps its current orientation.
                                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                if (directory != null) {
                                    // getInt throws when the orientation tag is absent; the catch
                                    // below then deletes the file and moves on.
                                    int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                    // ExifUtil.getRotation turns the EXIF orientation code into
                                    // the value stored on the User.
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
                                    // The temp file is removed right after parsing, so files
                                    // normally survive only while a download is in progress.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(count+1);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                } else {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                        getStreamData(count+1);
                                    } else {
                                        sortByPoints();
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        setupViewPager(mViewPager);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                    getStreamData(count+1);
                                } else {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                }
                            }
                        } else {
                            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                                getStreamData(count+1);
                            } else {
                                sortByPoints();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                setupViewPager(mViewPager);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                            getStreamData(count + 1);
                        } else {
                            sortByPoints();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            setupViewPager(mViewPager);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                    getStreamData(count + 1);
                } else {
                    sortByPoints();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    setupViewPager(mViewPager);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                getStreamData(count + 1);
            } else {
                sortByPoints();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                setupViewPager(mViewPager);
            }
        }
    }

    /**
     * Sorts the shared list in place by total points, highest first; points 5, 12 and 8 end up as
     * 12, 8, 5. Pairs where either entry or either points value is null compare as equal, and
     * Collections.sort is stable, so ties keep their previous order.
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTotalEventUserPoints() != null && o2.getTotalEventUserPoints() != null ) {
                            return o2.getTotalEventUserPoints().compareTo(o1.getTotalEventUserPoints());
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pushes the current list to the RecyclerView adapter, or shows the empty text when there is
     * nothing to show.
     */
    private void setupViewPager(ViewPager viewPager) {
        // Callbacks can arrive after the fragment leaves its activity; the child fragment manager
        // and views are only touched while it is attached.
        if (!isAdded()) return;
        Event event = ConferenceApplication.getInstance().getEvent();
        leaderboardPageAdapter = new LeaderboardPageAdapter(getChildFragmentManager());
        DateFormatUtil.retrieveTimeDifferenceDays(event.getEventStartTimestamp(), event.getEventEndTimestamp());
        // A non-empty list goes to the adapter whatever its size, with the empty text hidden; a
        // null or empty list shows the empty text.
        if (leaderboardEntryObjectArrayList != null && leaderboardEntryObjectArrayList.size() > 0) {
            if (leaderboardEntryObjectArrayList.size() > 20) {
                emptyText.setVisibility(View.GONE);
                leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
            } else {
                emptyText.setVisibility(View.GONE);
                leaderboardUsersAdapter.setData(leaderboardEntryObjectArrayList);
            }
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts in place using the won-at timestamps, choosing the direction by whether the two
     * entries have equal points. Equal points put the earlier timestamp first: (10 pts, t=50) goes
     * before (10 pts, t=100). Different points put the later timestamp first: (7 pts, t=200) goes
     * before (10 pts, t=100). Null entries or null points compare as equal.
     */
    private void sortByWinAtTimestamp() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getTotalEventUserPoints() != null && o2.getTotalEventUserPoints() != null ) {
                            if (o1.getTotalEventUserPoints().equals(o2.getTotalEventUserPoints())) {
                                return o1.getWonAtTimestamp().compareTo(o2.getWonAtTimestamp());
                            } else {
                                return o2.getWonAtTimestamp().compareTo(o1.getWonAtTimestamp());
                            }
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /** Ends loading with the empty text in place of the winners. */
    private void showEmptyText() {
        // Reached from the participant query's cancel path and when filtering leaves no entries;
        // both view changes happen in one UI task.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // A configuration change recreates the fragment right away, so cached files are kept for
        // the new instance. A real stop clears this fragment's temp files from the cache directory.
        if (!mActivity.isChangingConfigurations()) {
            // listFiles returns null when the directory can't be read, which the check below
            // handles.
            File[] cachedFiles = mActivity.getCacheDir().listFiles();
            if (cachedFiles != null && leaderboardEntryObjectArrayList != null) {
                for (File cachedFile : cachedFiles) {
                    for (LeaderboardEntryObject entry : leaderboardEntryObjectArrayList) {
                        // A file is removed only if its name starts with a current entry's user
                        // key and ends with ".tmp", the pattern getStreamData uses for its
                        // downloads.
                        if (entry != null && entry.getEventuserKey() != null && cachedFile.getName().startsWith(entry.getEventuserKey()) && cachedFile.getName().endsWith(".tmp")) {
                            deleteTempFiles(cachedFile);
                            // Once a file matches one entry and is deleted, the other entries need
                            // not be checked against it.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively deletes every file and subdirectory under the given path, then the path itself.
     * The result only says whether that top-level path was removed, which fails if any child could
     * not be deleted. Here it is applied to the temp files this fragment created.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }

        // For a plain temp file this is the only deletion performed.
        return file.delete();
    }

    /**
     * Background reader of EXIF orientation from a streamed download. It expects data[0] to be a
     * StreamDownloadTask.TaskSnapshot and data[1] the Integer list index. doInBackground sets the
     * orientation on that entry's User off the main thread. onPostExecute, which runs on the UI
     * thread, then continues the getStreamData chain at index + 1, or at the last index sorts the
     * list, hides the spinner and updates the adapter.
     */
    class RetrieveImageOrientationTask extends AsyncTask<Object, Void, Void> {
        private Exception exception;

        /**
         * Set in doInBackground so that onPostExecute knows which index to continue from.
         */
        private Integer count;

        @Override
        protected Void doInBackground(Object... data) {

            // Read before the try, so the index is known even if reading the stream fails.
            count = (Integer) data[1];
            try {
                StreamDownloadTask.TaskSnapshot taskSnapshot = (StreamDownloadTask.TaskSnapshot) data[0];
                Metadata metadata = ImageMetadataReader.readMetadata(taskSnapshot.getStream());
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                // A missing IFD0 directory or orientation tag throws here; the catch leaves the
                // entry's orientation unchanged and the chain still advances in onPostExecute.
                int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (count + 1 < leaderboardEntryObjectArrayList.size()) {
                getStreamData(count+1);
            } else {
                sortByPoints();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                setupViewPager(mViewPager);
            }
        }

    }
}
