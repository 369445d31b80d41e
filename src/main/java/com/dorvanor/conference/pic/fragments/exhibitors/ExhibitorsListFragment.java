/*
 * Shows one list of event partners for the current event, read once from Firebase Realtime
 * Database and filtered by the boolean argument to either exhibitors or installations.
 * onCreateView resolves the database and storage references, binds the adapter to a shared list
 * and builds the read listener, and onStart clears that list and attaches the listener as a
 * single-value read. When data arrives, matching partners are collected and sorted by name. If a
 * preference is enabled, the user's scanned-booth keys are then read and matching partners are
 * flagged. Finally, image download URLs are fetched one partner at a time, and the adapter is
 * refreshed once the last fetch is done.
 */
package com.dorvanor.conference.pic.fragments.exhibitors;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.dorvanor.conference.pic.adapters.recycleradapters.ExhibitorsAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ExhibitorsListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ExhibitorsListFragment extends ThemedFragment {

    private static final String TAG = "ExhibitorsListFragment";

    /**
     * Partners node for the current event; it is the only source of list data and stays null if
     * the application lookups in onCreateView throw.
     */
    private DatabaseReference exhibitorsListDataReference;
    /**
     * Storage folder holding one image per partner, named by the partner key plus ".jpg".
     */
    private StorageReference exhibitorStorageReference;

    /**
     * The same instance is handed to the adapter, so every add, sort, clear and scanned flag
     * applied by the callbacks changes what the adapter holds.
     */
    private ArrayList<EventPartners> exhibitorsList;
    private RecyclerView recyclerView;
    private ExhibitorsAdapter exhibitorsAdapter;
    private Activity mActivity;

    private TextView emptyStateText;
    private ProgressBar progressBar;
    /**
     * Node under the current event and the current user's uid whose child keys are the partner
     * keys of booths that user has scanned.
     */
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;

    /**
     * Defaults to the exhibitors mode when the fragment is created without arguments.
     */
    private Boolean isExhibitors =true;

    /**
     * Query and listener are kept as a pair so onStart can detach the listener and reattach it for
     * a fresh read on each start.
     */
    private Query getAllExhibitorsQuery;
    private ValueEventListener getAllExhibitorsListener;

    public ExhibitorsListFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isExhibitors Is Exhibitors list to be constructed.
     * @return A new instance of fragment ExhibitorsListFragment.
     */
    public static ExhibitorsListFragment newInstance(Boolean isExhibitors) {
        ExhibitorsListFragment fragment = new ExhibitorsListFragment();
        Bundle bundle = new Bundle();
        // The key "is_exhibitor" must match the one read back in onCreate.
        bundle.putBoolean("is_exhibitor", isExhibitors);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isExhibitors keeps its default, so the exhibitors list is shown.
        if (getArguments() != null) {
            isExhibitors = getArguments().getBoolean("is_exhibitor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exhibitors_list, container, false);

        // Kept for runOnUiThread and the preference lookup inside the asynchronous callbacks.
        mActivity = getActivity();

        emptyStateText = view.findViewById(R.id.textview_empty_state_text);
        if (isExhibitors){
            emptyStateText.setText("No "+getString(R.string.label_exhibitors)+" Found");
        }else {
            emptyStateText.setText("No Installations Found");
        }
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Any exception from these lookups, for example a missing event or user, is printed and
        // swallowed; references assigned after the throwing call stay null, and the later code
        // checks for null before use.
        try {
            exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            exhibitorStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseRefernece(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        exhibitorsList = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recycler_view_list);

        // The adapter starts empty; it is given data through setData once the reads finish.
        exhibitorsAdapter = new ExhibitorsAdapter(mActivity, exhibitorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(exhibitorsAdapter);

        // Only builds the listener; no read starts until onStart attaches it.
        setExhibitorListener();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Normal path, because onCreateView has already built the pair: the list is cleared so a
        // repeated start does not append duplicates, and the listener is removed first so a
        // single-value read still pending from an earlier start does not also fill the cleared
        // list.
        if (getAllExhibitorsQuery != null && getAllExhibitorsListener != null) {
            if (exhibitorsList != null) {
                exhibitorsList.clear();
            }
            getAllExhibitorsQuery.removeEventListener(getAllExhibitorsListener);
            // Keeps a local copy of this node synced, so later single-value reads can be answered
            // from that copy.
            getAllExhibitorsQuery.keepSynced(true);
            getAllExhibitorsQuery.addListenerForSingleValueEvent(getAllExhibitorsListener);
        } else {
            // Rebuilds the pair; if the partners reference is still null, the query stays null and
            // no read is started.
            if (exhibitorsList != null) {
                exhibitorsList.clear();
            }

            setExhibitorListener();
            if (getAllExhibitorsQuery != null) {
                getAllExhibitorsQuery.keepSynced(true);
                getAllExhibitorsQuery.addListenerForSingleValueEvent(getAllExhibitorsListener);
            }
        }
    }

    private void setExhibitorListener() {
        try {
            // The whole partners node is read, with no server-side filter; the type filtering is
            // done in onDataChange.
            getAllExhibitorsQuery = exhibitorsListDataReference;

            getAllExhibitorsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        // Each child is parsed into a partner and kept only if its type fits the
                        // mode.
                        for (DataSnapshot item : dataSnapshot.getChildren()) {
                            EventPartners partner = new EventPartners(item);
                            // The equality test ignores case but contains does not, so after
                            // trimming, "Exhibitor" and "gold exhibitor" pass, while "Gold
                            // Exhibitor" fails both tests. A type holding both words counts as an
                            // exhibitor only.
                            if (partner.getType().trim().equalsIgnoreCase("exhibitor")||partner.getType().trim().contains("exhibitor")) {

                                if (isExhibitors){
                                    exhibitorsList.add(new EventPartners(item));

                                }
                            }else if (partner.getType().trim().contains("installation")){
                                if (!isExhibitors)
                                    exhibitorsList.add(new EventPartners(item));
                            }
                        }

                        // Sorting happens before any index-based work, so the positions
                        // getImageUri walks match the order the adapter shows.
                        sortAlphabetically();


                        if (exhibitorsList.size() > 0) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptyStateText.setVisibility(View.GONE);
                                }
                            });


                            // The preference decides whether scanned flags are loaded before the
                            // list is first handed to the adapter.
                            if (ConstantsHelper.getPrefsTradeXEnabled(mActivity)) {
                                checkIfScannedBooth();
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                // The list is shown right away without images; getImageUri hands
                                // it to the adapter again after the last image lookup.
                                exhibitorsAdapter.setData(exhibitorsList);

                                getImageUri(0);

                            }

                        } else {
                            // No matching partners: the spinner is hidden and the empty-state text
                            // is shown.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    emptyStateText.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            emptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            };
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch ends the same way, hiding the spinner, handing the list to the adapter and
     * starting the image chain, so the list still appears when scan data is absent, unreadable or
     * has no reference.
     */
    private void checkIfScannedBooth() {

        if (eventParticipantExhibitorsDatabaseReference != null) {
            Query exhibitorsReference = eventParticipantExhibitorsDatabaseReference;

            ValueEventListener checkExhibitorsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // A null value means the node does not exist, so no partner is flagged.
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        ArrayList<String> scannedBoothKeys = new ArrayList<>();
                        for (DataSnapshot item : dataSnapshot.getChildren()) {
                            scannedBoothKeys.add(item.getKey());
                        }

                        // Example: scanned keys {"a","c"} and partners a, b, c in the list flag a
                        // and c and leave b unchanged.
                        for (EventPartners partners : exhibitorsList) {
                            if (scannedBoothKeys.contains(partners.getKey())) {
                                partners.setScanned(true);
                            }
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        exhibitorsAdapter.setData(exhibitorsList);
                        getImageUri(0);

                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        exhibitorsAdapter.setData(exhibitorsList);

                        getImageUri(0);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Check Scan", databaseError.getDetails());
                    Log.e("Check Scan", databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    exhibitorsAdapter.setData(exhibitorsList);
                    getImageUri(0);

                }
            };
            // Keeps the user's scanned node synced locally as well, so the single-value read can
            // be served from the local copy.
            exhibitorsReference.keepSynced(true);
            exhibitorsReference.addListenerForSingleValueEvent(checkExhibitorsListener);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });

            exhibitorsAdapter.setData(exhibitorsList);

            getImageUri(0);
        }
    }

    /**
     * Walks the list one index at a time: each result, whether success, failure or no storage
     * reference, moves on to count + 1, and the call for the last index hides the spinner and
     * refreshes the adapter. Example with three partners: 0 leads to 1 and then 2, where nextCount
     * 3 is not below size 3, so the chain finishes.
     */
    private void getImageUri(final int count) {
        try {
            if (exhibitorStorageReference != null) {

                // The image path is the partner key plus ".jpg" under the partners storage folder.
                exhibitorStorageReference.child(exhibitorsList.get(count).getKey() + ".jpg").getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                try {
                                    if (uri != null) {
                                        // The list can shrink while a request is pending, for
                                        // example when onStart clears it, so the index is checked
                                        // again before it is used.
                                        if (count < exhibitorsList.size()) {
                                            if (exhibitorsList.get(count) != null) {
                                                exhibitorsList.get(count).setImageUrl(uri);
                                            }
                                        }
                                    }

                                    int nextCount = count + 1;
                                    if (nextCount < exhibitorsList.size()) {
                                        getImageUri(nextCount);

                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });

                                        exhibitorsAdapter.setData(exhibitorsList);

                                    }

                                } catch (NullPointerException e) {
                                    int nextCount = count + 1;
                                    if (nextCount < exhibitorsList.size()) {
                                        getImageUri(nextCount);

                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });

                                        exhibitorsAdapter.setData(exhibitorsList);

                                    }
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // A missing or unreadable image does not stop the chain; that
                                // partner simply keeps no image URL.
                                int nextCount = count + 1;
                                if (nextCount < exhibitorsList.size()) {
                                    getImageUri(nextCount);

                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });

                                    exhibitorsAdapter.setData(exhibitorsList);

                                }

                            }
                        });

            } else {
                // Without a storage reference, the indices are walked in one synchronous run of
                // calls with no requests, ending in the same final refresh.
                int nextCount = count + 1;
                if (nextCount < exhibitorsList.size()) {
                    getImageUri(nextCount);

                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                    exhibitorsAdapter.setData(exhibitorsList);

                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

        }
    }

    /**
     * Sorts by name, ignoring case. A null partner or a null name sorts after all named partners.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(exhibitorsList, new Comparator<EventPartners>() {
                public int compare(EventPartners first, EventPartners second) {
                    if (first == null || first.getName() == null)
                        return (second == null || second.getName() == null) ? 0 : 1;
                    if (second == null || second.getName() == null)
                        return -1;

                    // Comparing lower-cased names puts "apple" before "Banana"; a plain compareTo
                    // would put "Banana" first because uppercase letters sort below lowercase
                    // ones.
                    return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
                }
            });

        }catch (ConcurrentModificationException e){
            e.printStackTrace();
        }
    }

}
