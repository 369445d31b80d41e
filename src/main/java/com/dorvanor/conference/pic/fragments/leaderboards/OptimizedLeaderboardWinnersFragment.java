/*
 * Loads the winners leaderboard for the current event and shows it in a recycler list. Participant
 * records are read from the Realtime Database in key-ordered pages of 100 and filtered through
 * LeaderboardEntryObject. They are then joined to user profiles: one user query per entry when the
 * first page was the only one, or by paging through the user list otherwise. Each stage starts the
 * next from its own completion callback, so the steps run one after another and all share the
 * entry list field. Once users are attached the list is sorted by points and shown, then profile
 * image URLs are fetched per entry and the list is shown again.
 */
package com.dorvanor.conference.pic.fragments.leaderboards;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.google.firebase.storage.StorageReference;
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
import java.util.List;

/**
 * Fragment holding the winners list. Its anonymous listeners read and replace the fields below, so
 * a field reassigned by one stage is what the next stage sees.
 */
@SuppressWarnings("TryWithIdenticalCatches")
public class OptimizedLeaderboardWinnersFragment extends Fragment {

    /**
     * Participants node for the event id stored in preferences. It stays null when that lookup
     * throws, and then no loading starts.
     */
    private DatabaseReference eventParticipantDatabaseReference;

    /**
     * Shared entry list that every stage works on. It is rebuilt empty in onCreateView, reassigned
     * to the filtered copy after each participant page, and indexed by position in the per-entry
     * chains. Because of that indexing, the sort before getImageUri fixes which entry each index
     * means.
     */
    private ArrayList<LeaderboardEntryObject> leaderboardEntryObjectArrayList;
    /**
     * Users matched to entries while paging the user list. Its size is compared with the entry
     * count to decide when matching is done.
     */
    private List<User> userList;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private LeaderboardPageAdapter leaderboardPageAdapter;

    private RecyclerView recyclerView;
    private LeaderboardWinnersAdapter leaderboardUsersAdapter;
    private TextView emptyText;
    private ProgressBar progressBar;

    /**
     * Activity captured in onCreateView. Callbacks use it for runOnUiThread and for the cache
     * directory.
     */
    private Activity mActivity;


    public OptimizedLeaderboardWinnersFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment without an arguments bundle, so onCreate reads no preloaded list.
     */
    public static OptimizedLeaderboardWinnersFragment newInstance() {
        return new OptimizedLeaderboardWinnersFragment();
    }

    /**
     * Reads a parcelable entry list passed under the "leadership_object" key, but only when
     * arguments were set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            leaderboardEntryObjectArrayList = getArguments().getParcelableArrayList("leadership_object");
        }
    }

    /**
     * Inflates the layout, resolves the participants reference, wires the recycler view to the
     * winners adapter and starts the first participant page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_winners_leaderboards, container, false);

        mActivity = getActivity();

        // Any failure while resolving the event path is only printed, which leaves the reference
        // null.
        try {
            eventParticipantDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBar = rootView.findViewById(R.id.progress_bar);
        mViewPager = rootView.findViewById(R.id.viewpager);
        mTabLayout = rootView.findViewById(R.id.tabs);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Winners", false);

        // Fresh lists discard anything read in onCreate, so each view creation loads from an empty
        // list.
        leaderboardEntryObjectArrayList = new ArrayList<>();
        userList = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.recycler_view_leaderboard);
        emptyText = rootView.findViewById(R.id.textview_empty_state_text);

        leaderboardUsersAdapter = new LeaderboardWinnersAdapter(mActivity);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(leaderboardUsersAdapter);

        // Requests the first page of up to 100 participants with no start key. See
        // getPaginatedEventParticipants for where the chain continues.
        if (eventParticipantDatabaseReference != null) {
            getPaginatedEventParticipants(100, null);
        }
        return rootView;
    }

    /**
     * Reads participants ordered by key, numberOfRecords at a time, and appends each page to the
     * shared list. A null leastKey means the first page; a key means a follow-up page that starts
     * at that key. A full page triggers the next page and a short page ends paging. Where paging
     * ends decides the next stage: a follow-up page hands over to callUsersList, while a first
     * page that was already short hands over to callUserDetailsListener. Example with 250
     * participants: pages return 100, 100 and 52 records, and the last page starts at the 199th
     * key.
     */
    private void getPaginatedEventParticipants(final int numberOfRecords, @Nullable String leastKey) {
        if (leastKey != null) {
            eventParticipantDatabaseReference.
                    orderByKey().
                    startAt(leastKey).
                    limitToFirst(numberOfRecords).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            DataSnapshot childSnapshot = null;
                            // getValue() is null when the query returned no children, so the loop
                            // and the hand-off below run only for a non-empty page.
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                    childSnapshot = messageSnapshot;
                                    LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(childSnapshot);
                                    leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                                }
                                // The filter runs over everything gathered so far, with true as
                                // its flag. Its result replaces the field that later pages append
                                // to.
                                leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<>(leaderboardEntryObjectArrayList), true);
                                if (dataSnapshot.getChildrenCount() >= numberOfRecords) {
                                    // The next page starts at the key of the last participant
                                    // read. startAt is inclusive, so that key is fetched again at
                                    // the head of the next page. Follow-up pages always
                                    // ask for 100, whatever numberOfRecords was.
                                    getPaginatedEventParticipants(100, childSnapshot.getKey());
                                } else {
                                    // Several pages were read, so users are fetched by scanning
                                    // the user list, starting at the event-user key of the first
                                    // filtered entry.
                                    if (leaderboardEntryObjectArrayList.size() > 0) {
                                        callUsersList(100, leaderboardEntryObjectArrayList.get(0).getEventuserKey());
                                    } else {
                                        showEmptyText();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showEmptyText();
                        }

                    });
        } else {
            // First page, read from the lowest key.
            eventParticipantDatabaseReference.
                    orderByKey().
                    limitToFirst(numberOfRecords).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            DataSnapshot childSnapshot = null;
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                    childSnapshot = messageSnapshot;
                                    LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(childSnapshot);
                                    leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                                }
                                leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<>(leaderboardEntryObjectArrayList), true);
                                // Example: with exactly 100 participants this page is full, so one
                                // more request starts at the 100th key. That request returns just
                                // that record, which is a short page, so paging ends and
                                // callUsersList takes over.
                                if (dataSnapshot.getChildrenCount() >= numberOfRecords) {
                                    getPaginatedEventParticipants(100, childSnapshot.getKey());
                                } else {
                                    if (leaderboardEntryObjectArrayList.size() > 0) {
                                        // Only one page was needed, so each entry's user is
                                        // fetched by its own key, starting at index 0.
                                        callUserDetailsListener(0);
                                    } else {
                                        showEmptyText();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showEmptyText();
                        }

                    });
        }

    }

    /**
     * Reads the user list ordered by key in pages of count. Each user is attached to an entry
     * whose event-user key equals the user's key, and matches are counted in userList. When
     * matching is complete it sorts, hides the progress bar, shows the list and starts the image
     * URL chain. A null leastKey reads from the lowest user key; otherwise the page starts at that
     * key.
     */
    private void callUsersList(int count, @Nullable String leastKey) {
        if (leastKey != null) {
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).
                    orderByKey().
                    startAt(leastKey).
                    limitToFirst(count).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            DataSnapshot childSnapshot = null;
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                    childSnapshot = messageSnapshot;
                                    // Each child is mapped to User. Children that map to null are
                                    // skipped and do not count as matches.
                                    User user = childSnapshot.getValue(User.class);
                                    if (user != null) {
                                        // The user's database key is stored on the object so it
                                        // can be compared with the entry keys.
                                        user.setUserKey(messageSnapshot.getKey());
                                        // Each user is attached only to the first entry with the
                                        // same key that has no user yet, then the search stops.
                                        for (int i = 0; i < leaderboardEntryObjectArrayList.size(); i++) {
                                            if (leaderboardEntryObjectArrayList.get(i) != null) {
                                                if (leaderboardEntryObjectArrayList.get(i).getEventuserKey().equals(user.getUserKey()) && leaderboardEntryObjectArrayList.get(i).getEventUser() == null) {
                                                    leaderboardEntryObjectArrayList.get(i).setEventUser(user);
                                                    userList.add(user);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Finished once at least as many users were matched as there are
                                // entries, or when a short page ends the user list. A user whose
                                // key matches no entry is not counted.
                                if (userList.size() >= leaderboardEntryObjectArrayList.size() || dataSnapshot.getChildrenCount() < count) {
                                    // Example: 3 entries whose users all appear on the first page
                                    // of 100 give three matches, so 3 >= 3 finishes here.
                                    sortByPoints();
                                    // The progress bar is hidden through the activity's UI thread
                                    // before the list is handed to the adapter.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                    // Images are fetched after the list is already shown, walking
                                    // the sorted list from index 0.
                                    getImageUri(0);
                                } else {
                                    // The next user page starts at the key of the last user read.
                                    // startAt is inclusive, so that user is read again, but an
                                    // entry that already has its user is not matched twice.
                                    callUsersList(100, childSnapshot.getKey());
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showEmptyText();
                        }

                    });
        } else {
            // First user page, read from the lowest user key.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).
                    orderByKey().
                    limitToFirst(count).
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            DataSnapshot childSnapshot = null;
                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                                    childSnapshot = messageSnapshot;
                                    User user = childSnapshot.getValue(User.class);
                                    if (user != null) {
                                        user.setUserKey(messageSnapshot.getKey());
                                        // In this branch an entry is matched even if it already
                                        // holds a user. The search still stops at the first entry
                                        // with the same key.
                                        for (int i = 0; i < leaderboardEntryObjectArrayList.size(); i++) {
                                            if (leaderboardEntryObjectArrayList.get(i) != null) {
                                                if (leaderboardEntryObjectArrayList.get(i).getEventuserKey().equals(user.getUserKey())) {
                                                    leaderboardEntryObjectArrayList.get(i).setEventUser(user);
                                                    userList.add(user);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // This branch finishes only when the match count reaches the entry
                                // count; the page size is not checked.
                                if (userList.size() >= leaderboardEntryObjectArrayList.size()) {
                                    sortByPoints();
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    setupViewPager(mViewPager);
                                    getImageUri(0);
                                } else {
                                    // The next page starts at the event-user key of the entry at
                                    // index userList.size() - 1. For example, after 5 matches it
                                    // starts at the fifth entry's key.
                                    callUsersList(100, leaderboardEntryObjectArrayList.get(userList.size() - 1).getEventuserKey());
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showEmptyText();
                        }

                    });
        }
    }

    /**
     * Reloads up to the 20 participants with the greatest won_at_timestamp values, filters them
     * and fetches each user by key. Both lists are cleared first so old entries and matches do not
     * mix with the new ones.
     */
    private void getAllEventParticipants() {
        progressBar.setVisibility(View.VISIBLE);
        // Clearing Older values
        userList.clear();
        leaderboardEntryObjectArrayList.clear();

        // Building Firebase Query
        Query query = eventParticipantDatabaseReference.orderByChild("won_at_timestamp").limitToLast(20);
        // keepSynced asks the database client to keep this query's data synced locally even
        // without an active listener.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // limitToLast keeps the highest won_at_timestamp values. Children lacking that
                // field sort first, so they are the first to be left out when there are more than
                // 20.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    DataSnapshot childSnapshot = null;
                    for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                        childSnapshot = messageSnapshot;
                        LeaderboardEntryObject leaderboardEntryObject = new LeaderboardEntryObject(childSnapshot);
                        leaderboardEntryObjectArrayList.add(leaderboardEntryObject);
                    }
                    leaderboardEntryObjectArrayList = LeaderboardEntryObject.filterLeaderboardList(new ArrayList<>(leaderboardEntryObjectArrayList), true);
                    if (leaderboardEntryObjectArrayList.size() > 0) {
                        callUserDetailsListener(0);
                    } else {
                        showEmptyText();
                    }
                } else {
                    // When there are no participants, only the progress bar is hidden; the empty
                    // text is left as it is.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

            }

            // A cancelled query is only logged; the progress bar is not touched.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Winner", databaseError.getDetails());
                Log.e("Winner", databaseError.getMessage());
            }

        });
    }

    /**
     * Fetches the user for the entry at index count, stores it on that entry, then recurses to
     * count + 1, so users are requested one at a time in list order. A cancelled read is logged
     * and skipped in the same way. After the last index it sorts, hides the progress bar, shows
     * the list and starts getImageUri(0). Example with 3 entries: indexes 0, 1 and 2 are read in
     * turn, and the third callback finishes the chain. An index at or past the list size does
     * nothing.
     */
    private void callUserDetailsListener(final int count) {
        if (count < leaderboardEntryObjectArrayList.size()) {
            try {
                // The query is built for the entry's event-user key. An IndexOutOfBoundsException
                // from get(count) is caught below and only printed, so nothing further runs.
                Query query = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                query.keepSynced(true);
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (leaderboardEntryObjectArrayList.get(count) != null) {
                            // getValue returns null when no user exists at that key, so the entry
                            // may end up with a null user, which getImageUri then skips.
                            leaderboardEntryObjectArrayList.get(count).setEventUser(dataSnapshot.getValue(User.class));
                        }
                        // The size is read when the callback runs, not when the request was made.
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
     * Requests the storage download URL of each entry's user image in list order, one entry at a
     * time, and writes it onto that entry's user. Success and failure both move on to count + 1.
     * After the last index the list is sorted again and passed to the adapter once more, so the
     * rows receive the URLs.
     */
    private void getImageUri(final int count) {
        try {
            if (count < leaderboardEntryObjectArrayList.size()) {
                // StorageHelper derives the storage path from the event-user key.
                StorageReference storageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The size is checked again because the list field can be cleared or
                        // replaced while the URL request is pending, for example by
                        // getAllEventParticipants.
                        if (count < leaderboardEntryObjectArrayList.size()) {
                            if (uri != null) {
                                // Entries whose user is null get no URL, but the chain still
                                // continues.
                                if (count < leaderboardEntryObjectArrayList.size() && leaderboardEntryObjectArrayList.get(count).getEventUser() != null) {
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageUrl(uri);
                                }
                            }
                            // Example: with 3 entries, URLs are requested for indexes 0, 1 and 2,
                            // and the callback for index 2 does the final sort and adapter update.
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
                    // A missing image or a failed request only skips this entry.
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
     * Downloads each entry's user image into a temp file in the cache directory, reads its EXIF
     * orientation with ImageMetadataReader and stores the rotation from ExifUtil on the entry's
     * user. Every outcome (success, no EXIF directory, read error or failed download) moves on to
     * count + 1. After the last index the list is sorted and passed to the adapter. The paths that
     * read the file also delete it.
     */
    private void getStreamData(final int count) {
        try {
            try {
                // createTempFile with a null suffix uses the event-user key as the name prefix and
                // ".tmp" as the suffix, which is the pattern onStop looks for when cleaning the
                // cache.
                final File file = File.createTempFile(leaderboardEntryObjectArrayList.get(count).getEventuserKey(), null, mActivity.getCacheDir());
                StorageReference storageReference = StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), leaderboardEntryObjectArrayList.get(count).getEventuserKey());
                storageReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        if (file != null) {
                            try {
                                // Reads the metadata from the downloaded file. Any exception from
                                // here on, including a null user on the entry, is caught below,
                                // where the file is still deleted and the chain continues.
                                Metadata metadata = ImageMetadataReader.readMetadata(file);
                                ExifIFD0Directory exifSubIFDDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                if (exifSubIFDDirectory != null) {
                                    // getInt throws when the orientation tag is absent, which also
                                    // lands in the catch below.
                                    int orientation = exifSubIFDDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                    leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
                                    // The file is only needed for this read, so it is deleted
                                    // before moving on.
                                    if (file.exists()) {
                                        //noinspection ResultOfMethodCallIgnored
                                        file.delete();
                                    }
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
                                } else {
                                    if (file.exists()) {
                                        //noinspection ResultOfMethodCallIgnored
                                        file.delete();
                                    }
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
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (file.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    file.delete();
                                }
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
                        } else {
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
                }).addOnFailureListener(new OnFailureListener() {
                    // A failed download leaves any created temp file for onStop to remove, and
                    // continues with the next entry.
                    @Override
                    public void onFailure(@NonNull Exception exception) {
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
                // A get(count) past the list end skips to the next index, or finishes the chain
                // when no index remains.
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
            // Failures of createTempFile in the cache directory are handled the same way.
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
     * Orders entries by total points, highest first, in place on the shared field. If either entry
     * or either total is null, the pair compares as 0. Example: totals 5, 9 and 7 come out as 9,
     * 7, 5.
     */
    private void sortByPoints() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject leaderboardEntryObjectOne, LeaderboardEntryObject leaderboardEntryObjectTwo) {

                    if (leaderboardEntryObjectOne != null && leaderboardEntryObjectTwo != null) {
                        // Checking if Points is empty or not
                        if (leaderboardEntryObjectOne.getTotalEventUserPoints() != null && leaderboardEntryObjectTwo.getTotalEventUserPoints() != null) {
                            // The arguments are swapped so that the larger total sorts first.
                            return leaderboardEntryObjectTwo.getTotalEventUserPoints().compareTo(leaderboardEntryObjectOne.getTotalEventUserPoints());
                        }
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            // A ConcurrentModificationException during the sort is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Puts the sorted entries into the recycler adapter and toggles the empty text. It is called
     * again at the end of the image chains so rows pick up the URLs. It returns at once when the
     * fragment is no longer added, so nothing below runs for a detached fragment.
     */
    private void setupViewPager(ViewPager viewPager) {
        if (!isAdded()) {
            return;
        }
        Event event = ConferenceApplication.getInstance().getEvent();

        leaderboardPageAdapter = new LeaderboardPageAdapter(getChildFragmentManager());
        DateFormatUtil.retrieveTimeDifferenceDays(event.getEventStartTimestamp(), event.getEventEndTimestamp());

        // With a non-empty list, the adapter gets the whole list and the empty text is hidden,
        // whatever the size. An empty or null list shows the empty text instead.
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
     * Comparator for a won-at ordering. Entries with equal point totals sort by won-at timestamp
     * ascending, while entries with different totals sort by won-at timestamp descending. Pairs
     * with a null entry or a null total compare as 0. Example: two entries on 10 points won at 3
     * and 5 sort as 3 then 5, while entries on 10 and 8 points won at 3 and 5 sort as 5 then 3.
     */
    private void sortByWinAtTimestamp() {
        try {
            Collections.sort(leaderboardEntryObjectArrayList, new Comparator<LeaderboardEntryObject>() {
                @Override
                public int compare(LeaderboardEntryObject leaderboardEntryObjectOne, LeaderboardEntryObject leaderboardEntryObjectTwo) {

                    if (leaderboardEntryObjectOne != null && leaderboardEntryObjectTwo != null) {
                        // Checking if Points is empty or not
                        if (leaderboardEntryObjectOne.getTotalEventUserPoints() != null && leaderboardEntryObjectTwo.getTotalEventUserPoints() != null) {
                            // Checking if Points same or not, If same then Sorting according to Win At Timestamp
                            if (leaderboardEntryObjectOne.getTotalEventUserPoints().equals(leaderboardEntryObjectTwo.getTotalEventUserPoints())) {
                                return leaderboardEntryObjectOne.getWonAtTimestamp().compareTo(leaderboardEntryObjectTwo.getWonAtTimestamp());
                            } else {
                                return leaderboardEntryObjectTwo.getWonAtTimestamp().compareTo(leaderboardEntryObjectOne.getWonAtTimestamp());
                            }
                        }
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /** Ends loading with the empty text in place of the winners. */
    private void showEmptyText() {
        // Both views are changed inside runOnUiThread, so callers can use it from any listener
        // callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Removes leftover image temp files created by getStreamData.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Clear this fragment's temp files unless the activity is only being recreated
        if (!mActivity.isChangingConfigurations()) {
            File[] cachedFiles = mActivity.getCacheDir().listFiles();
            if (cachedFiles != null && leaderboardEntryObjectArrayList != null) {
                for (File cachedFile : cachedFiles) {
                    for (LeaderboardEntryObject entry : leaderboardEntryObjectArrayList) {
                        // A cache file is removed when its name starts with any entry's event-user
                        // key and ends with ".tmp", the shape createTempFile gave it. The break
                        // stops checking further entries once that file is removed. Example: the
                        // key abc matches a file named abc123.tmp.
                        if (entry != null && entry.getEventuserKey() != null && cachedFile.getName().startsWith(entry.getEventuserKey()) && cachedFile.getName().endsWith(".tmp")) {
                            deleteTempFiles(cachedFile);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes a file, or a directory after first deleting its contents recursively, since
     * File.delete fails on a non-empty directory. It returns whether the given file itself was
     * deleted; failures on its contents are ignored.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                }
        }
        return file.delete();
    }

    /**
     * AsyncTask that reads EXIF orientation from a stream download off the main thread, then
     * continues the getStreamData chain. It expects objects[0] to be a
     * StreamDownloadTask.TaskSnapshot and objects[1] to be the Integer entry index.
     */
    @SuppressWarnings({"unchecked", "EmptyMethod"})
    class RetrieveImageOrientationTask extends AsyncTask<Object, Void, Void> {

        private Exception exception;
        private Integer count;

        @Override
        protected Void doInBackground(Object... objects) {
            // The index is read before the try, so onPostExecute has it even when the metadata
            // read fails.
            count = (Integer) objects[1];
            try {
                StreamDownloadTask.TaskSnapshot taskSnapshot = (StreamDownloadTask.TaskSnapshot) objects[0];
                // Any failure, including a missing EXIF directory or a null user, is printed, and
                // the orientation is left unchanged.
                Metadata metadata = ImageMetadataReader.readMetadata(taskSnapshot.getStream());
                ExifIFD0Directory exifSubIFDDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                int orientation = exifSubIFDDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                leaderboardEntryObjectArrayList.get(count).getEventUser().setImageOrientation(ExifUtil.getRotation(orientation));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        // Runs on the UI thread after doInBackground. It moves on to the next entry, or sorts and
        // shows the list after the last one.
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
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

}
