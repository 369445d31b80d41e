/*
 * Shows the current event's speakers as an alphabetical list, each joined to its user record and
 * profile picture. When the fragment starts it observes the activity-scoped speaker list, and
 * every emission copies that list and then pages through the user table in key order, 100 children
 * at a time, attaching each user to the speaker with the same key. When paging ends, the speakers
 * that carry a user object are sorted by first and last name and given to the adapter. A chain of
 * picture lookups then walks the speakers one index at a time and refreshes the adapter as URIs
 * arrive. The speakerList reference serves as a generation marker, so paging callbacks from a
 * request made for an older list see a different reference and stop. Each start also increments a
 * per-event Android view counter in the realtime database through a transaction.
 */
package com.dorvanor.conference.pic.fragments.speaker;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.pic.repositories.SpeakerRepository;
import com.dorvanor.conference.pic.repositories.UserRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.pic.viewmodels.SpeakerViewModel;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Every observe call below passes this fragment as the LifecycleOwner, so the observers belong to
 * its lifecycle and LiveData detaches them when the fragment is destroyed.
 */
public class SpeakerListFragment extends ThemedFragment {
    private static final String TAG = "SpeakerListFragment";

    /**
     * The three ViewModels come from the activity's provider, so other fragments of the same
     * activity get the same instances, and the instances outlive this fragment's view.
     */
    private SpeakerViewModel speakerViewModel;
    private UserViewmodel userViewmodel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    /**
     * Always this fragment; it is kept in a field so the anonymous callbacks can pass it to
     * observe and removeObservers.
     */
    private LifecycleOwner lifecycleOwner;
    private RecyclerView recyclerView;
    /**
     * Working copy of the latest speaker emission. Each emission replaces it with a new ArrayList
     * instead of clearing it in place, which lets paging callbacks detect a stale request by
     * comparing references.
     */
    private ArrayList<Speaker> speakerList;
    private SpeakerAdapter speakerAdapter;
    private TextView emptyStateText;
    private ProgressBar progressBar;
    private Activity mActivity;
    /**
     * Number of speakers in speakerList matched to a user so far, counted across every page of the
     * current paging run. It is reset to zero on each emission, and paging stops once it reaches
     * speakerList.size().
     */
    private int speakerUserCount = 0;

    public SpeakerListFragment() {
    }

    public static SpeakerListFragment newInstance() {
        return new SpeakerListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is captured here because later callbacks use it for runOnUiThread and to
        // read the event id from preferences.
        mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        emptyStateText = rootView.findViewById(R.id.textview_empty_state_text);
        // The text is set here, but the view only becomes visible when loading ends with no
        // speakers or fails.
        emptyStateText.setText("No Speakers Found");
        progressBar = rootView.findViewById(R.id.progress_bar);
        // The spinner stays visible until one of the completion paths hides it.
        progressBar.setVisibility(View.VISIBLE);

        lifecycleOwner = this;
        speakerViewModel = getViewModelProvider(getActivity(), null).get(SpeakerViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
        userViewmodel = getViewModelProvider(getActivity(), null).get(UserViewmodel.class);

        userViewmodel.init(new UserRepository(null));
        // The speaker and image repositories are keyed by the event id stored in preferences, so
        // the stored event decides which speakers and pictures load.
        speakerViewModel.init(new SpeakerRepository(ConstantsHelper.getPrefsEventId(mActivity)));
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mActivity), null));

        //Set Adapter
        speakerList = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recycler_view_list);
        // The adapter starts with an empty list and later receives fresh filtered lists through
        // setData, not this reference.
        speakerAdapter = new SpeakerAdapter(mActivity, speakerList);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(speakerAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_speakers), false);

        return rootView;
    }

    /**
     * Returns the activity-scoped provider, using the given factory when one is supplied and the
     * default factory otherwise; every call here passes null.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity activity, @Nullable ViewModelProvider.Factory factory) {
        return factory != null ? ViewModelProviders.of(activity, factory) : ViewModelProviders.of(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observers from an earlier start are removed first, so returning to this fragment does
        // not attach a second observer that would start a parallel paging run.
        speakerViewModel.getSpeakersList().removeObservers(lifecycleOwner);
        speakerViewModel.getSpeakersList().observe(lifecycleOwner, new Observer<List<Speaker>>() {
            @Override
            public void onChanged(@Nullable List<Speaker> speakers) {
                if (speakers != null) {
                    // A copy is taken so this fragment never resizes or reorders the ViewModel's
                    // list. The new reference also marks every earlier page request as stale.
                    speakerList = new ArrayList<>(speakers);
                    // Reset so a new emission does not inherit the match count of the previous
                    // run.
                    speakerUserCount = 0;
                    if (speakerList.size() > 0) {
                        // Page size is 100. The first page has no lower bound on the key.
                        callSpeakersList(0, 100, null);
                    } else {
                        // An empty list ends loading at once, without any user lookup.
                        progressBar.setVisibility(View.GONE);
                        emptyStateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null emission is handled the same way as an empty list.
                    progressBar.setVisibility(View.GONE);
                    emptyStateText.setVisibility(View.VISIBLE);
                }

            }
        });

        // This runs on every start, so each time the screen becomes visible it counts as one
        // speaker view.
        runTransaction();
    }

    /**
     * Increments the Android speaker-view counter stored under event-analytics, then the event id,
     * then speakers-views. A transaction keeps increments from other devices from being lost, and
     * Firebase may call doTransaction more than once, each time with the latest value, until the
     * write commits.
     */
    private void runTransaction() {
        FirebaseDatabase.getInstance().getReference()
                .child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("speakers-views")
                .child("android")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData == null) {
                            // There is nothing to update, so the data is committed unchanged.
                            return Transaction.success(mutableData);
                        }

                        long speakerViewCount = 0L;

                        Object object = mutableData.getValue();
                        if (object != null) {
                            // The stored counter is read as a Long, and an absent value starts
                            // from zero. For example, a stored 41 becomes 42, and an empty node
                            // becomes 1.
                            speakerViewCount = (Long) object;
                        }
                        speakerViewCount++;

                        mutableData.setValue(speakerViewCount);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                    }
                });
    }

    /**
     * Fetches one page of the user table ordered by key and links each user to the speaker whose
     * key equals the user's key. With a null startKey the page begins at the first key; otherwise
     * it begins at startKey, inclusive. Each page either requests the next page from its last key
     * or ends the run by publishing the matched speakers and starting the picture chain.
     */
    private void callSpeakersList(final int startPosition, final int limit, @Nullable final String startKey) {
        // Pages fetched for an earlier speaker list are ignored once a newer list has arrived.
        final ArrayList<Speaker> requestList = speakerList;
        // A later page adds startAt and skips the child it shares with the previous page. Apart
        // from that it follows the same steps as the first page.
        if (startKey != null) {
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey()
                    .startAt(startKey)
                    .limitToFirst(limit)
                    .addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A newer emission replaced speakerList after this request was
                                    // sent. This page belongs to an abandoned run, so it must not
                                    // touch the new list or the shared match count.
                                    if (requestList != speakerList) {
                                        return;
                                    }
                                    String lastKey = null;
                                    // A null value means the query found no children at or after
                                    // startKey. That ends paging with whatever has matched so far.
                                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                            // The key is recorded for every child, matched or not,
                                            // so the next page starts after the last child seen
                                            // rather than after the last match.
                                            lastKey = childSnapshot.getKey();
                                            User user = childSnapshot.getValue(User.class);
                                            // startAt is inclusive, so the child at startKey was
                                            // already handled with the previous page.
                                            if (user != null && !childSnapshot.getKey().equals(startKey)) {
                                                // The key is copied onto the User because it is the
                                                // node's name and is not part of the deserialized
                                                // value.
                                                user.setUserKey(childSnapshot.getKey());
                                                for (int i = 0; i < speakerList.size(); i++) {
                                                    // A linear search finds the speaker whose key equals
                                                    // this user's key. Because of the break, one user
                                                    // links to at most one speaker, the first in list
                                                    // order. A speaker that never matches keeps a null
                                                    // user object and is filtered out later.
                                                    if (speakerList.get(i) != null && speakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                                        speakerUserCount = speakerUserCount + 1;
                                                        speakerList.get(i).setSpeakerUserObject(user);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Paging continues while some speakers are unmatched and
                                        // the page was full. The next page starts at the last key
                                        // of this page.
                                        if (speakerUserCount < speakerList.size() && dataSnapshot.getChildrenCount() >= limit) {
                                            // Example: three speakers and 120 users. The first
                                            // page returns 100 children and matches two, so 2 < 3
                                            // and 100 >= 100 request a page starting at the 100th
                                            // key. That page returns 21 children, key 100 plus 20
                                            // new ones. This is below the limit, so paging ends
                                            // even if the third speaker never matched.
                                            callSpeakersList(speakerUserCount, 100, lastKey);
                                        } else {
                                            try {
                                                // The progress bar is hidden through runOnUiThread
                                                // so the view change runs on the main thread.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                });
                                                // Drops any user-data observer held for this
                                                // fragment, so none fires after the list is
                                                // published.
                                                userViewmodel.removeObservers(lifecycleOwner);

                                                // Only speakers with a user object are shown. A
                                                // fresh list is built and sorted so the adapter
                                                // never shares speakerList, which the picture chain
                                                // keeps reading by index.
                                                ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                                for (Speaker s : speakerList) {
                                                    if (s.getSpeakerUserObject() != null) {
                                                        mSpeakerList.add(s);
                                                    }
                                                }
                                                sortAlphabetically(mSpeakerList);
                                                speakerAdapter.setData(mSpeakerList);

                                                // Starts the picture chain at the first speaker. The
                                                // chain walks speakerList in its original order, not
                                                // the sorted copy.
                                                getImageUri(0);
                                            } catch (IndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Same finish as above for an empty result after startKey.
                                        // The speakers matched on earlier pages are still
                                        // published.
                                        try {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                            userViewmodel.removeObservers(lifecycleOwner);

                                            ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                            for (Speaker s : speakerList) {
                                                if (s.getSpeakerUserObject() != null) {
                                                    mSpeakerList.add(s);
                                                }
                                            }
                                            sortAlphabetically(mSpeakerList);
                                            speakerAdapter.setData(mSpeakerList);

                                            getImageUri(0);
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // An error only changes the screen if the request is still
                                    // current. The spinner is hidden and the empty-state text is
                                    // shown, while the adapter keeps whatever data it already had.
                                    if (requestList == speakerList) {
                                        progressBar.setVisibility(View.GONE);
                                        emptyStateText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                    );
        } else {
            // First page: there is no startAt, so every returned child is new and none needs to be
            // skipped.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference())
                    .orderByKey()
                    .limitToFirst(limit)
                    .addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (requestList != speakerList) {
                                        return;
                                    }
                                    String lastKey = null;
                                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                                            lastKey = childSnapshot.getKey();
                                            User user = childSnapshot.getValue(User.class);
                                            if (user != null) {
                                                user.setUserKey(childSnapshot.getKey());
                                                for (int i = 0; i < speakerList.size(); i++) {
                                                    if (speakerList.get(i) != null && speakerList.get(i).getSpeakerKey().equals(user.getUserKey())) {
                                                        speakerUserCount = speakerUserCount + 1;
                                                        speakerList.get(i).setSpeakerUserObject(user);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Same continuation rule as later pages. Here lastKey is
                                        // the 100th key, which the next page returns again and
                                        // skips.
                                        if (speakerUserCount < speakerList.size() && dataSnapshot.getChildrenCount() >= limit) {
                                            callSpeakersList(speakerUserCount, 100, lastKey);
                                        } else {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                            userViewmodel.removeObservers(lifecycleOwner);

                                            ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                            for (Speaker s : speakerList) {
                                                if (s.getSpeakerUserObject() != null) {
                                                    mSpeakerList.add(s);
                                                }
                                            }
                                            sortAlphabetically(mSpeakerList);
                                            speakerAdapter.setData(mSpeakerList);

                                            getImageUri(0);
                                        }
                                    } else {
                                        // An empty user table ends paging here with no new
                                        // matches, so the adapter receives only speakers that
                                        // already carry a user object.
                                        try {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                            userViewmodel.removeObservers(lifecycleOwner);

                                            ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                            for (Speaker s : speakerList) {
                                                if (s.getSpeakerUserObject() != null) {
                                                    mSpeakerList.add(s);
                                                }
                                            }
                                            sortAlphabetically(mSpeakerList);
                                            speakerAdapter.setData(mSpeakerList);

                                            getImageUri(0);
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    if (requestList == speakerList) {
                                        progressBar.setVisibility(View.GONE);
                                        emptyStateText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Loads user data one speaker at a time through the user ViewModel, starting at index, and
     * attaches it to that speaker. Each callback moves on to index + 1. After the last speaker it
     * hides the spinner, publishes the sorted matched speakers and starts the picture chain at
     * index 0.
     */
    private void callSpeakerDetailsListener(final int index) {
        try {
            // Clearing earlier observers before observing the next key keeps a single user-data
            // observer active, so later updates for an earlier key cannot re-enter the chain.
            userViewmodel.removeObservers(lifecycleOwner);
            userViewmodel.getUserData(speakerList.get(index).getSpeakerKey()).observe(lifecycleOwner, new Observer<User>() {
                @Override
                public void onChanged(@Nullable User speakerUserObject) {
                    // A null result leaves that speaker without a user object, which keeps it out
                    // of the shown list.
                    if (speakerUserObject != null && speakerList.get(index) != null) {
                        speakerList.get(index).setSpeakerUserObject(speakerUserObject);
                    }
                    if (index + 1 < speakerList.size()) {
                        callSpeakerDetailsListener(index + 1);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        userViewmodel.removeObservers(lifecycleOwner);
                        ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                        for (Speaker s : speakerList) {
                            if (s.getSpeakerUserObject() != null) {
                                mSpeakerList.add(s);
                            }
                        }
                        sortAlphabetically(mSpeakerList);
                        speakerAdapter.setData(mSpeakerList);

                        getImageUri(0);
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            // An index outside speakerList, for example after a shorter emission replaced it, is
            // printed and the chain stops.
            e.printStackTrace();
        }
    }

    /**
     * Fetches profile picture URIs one speaker at a time, starting at index. Speakers without a
     * user object are skipped at once. For each other speaker it observes the profile URI, stores
     * it on the user object, republishes the sorted list so pictures appear as they arrive, and
     * moves to index + 1. After the last index it removes its observer and publishes the final
     * list.
     */
    private void getImageUri(final int index) {
        try {
            if (index < speakerList.size()) {
                if (speakerList.get(index).getSpeakerUserObject() != null) {
                    // Only one image observer is kept, because the previous step's observer is
                    // removed before the next URI is requested.
                    firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                    final Speaker imageSpeaker = speakerList.get(index);
                    firebaseStorageImageViewModel.getSpeakerProfileUri(speakerList.get(index).getSpeakerKey()).observe(lifecycleOwner, new Observer<Uri>() {
                        @Override
                        public void onChanged(@Nullable Uri uri) {
                            if (uri != null) {
                                // speakerList may have been replaced by a newer emission while the
                                // request was pending, so the requested speaker itself is updated.
                                if (imageSpeaker.getSpeakerUserObject() != null) {
                                    imageSpeaker.getSpeakerUserObject().setImageUrl(uri);
                                }
                            }
                            // Each intermediate step republishes the list. For example, with four
                            // speakers the callbacks for indexes 0, 1 and 2 each refresh the
                            // adapter and continue, and index 3 takes the final branch.
                            if (index + 1 < speakerList.size()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                for (Speaker s : speakerList) {
                                    if (s.getSpeakerUserObject() != null) {
                                        mSpeakerList.add(s);
                                    }
                                }
                                sortAlphabetically(mSpeakerList);
                                speakerAdapter.setData(mSpeakerList);
                                getImageUri(index + 1);
                            } else {
                                // Last speaker: the observer is removed here because no later step
                                // will remove it.
                                firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                for (Speaker s : speakerList) {
                                    if (s.getSpeakerUserObject() != null) {
                                        mSpeakerList.add(s);
                                    }
                                }
                                sortAlphabetically(mSpeakerList);
                                speakerAdapter.setData(mSpeakerList);
                            }
                        }
                    });
                } else {
                    // A speaker with no user object is not shown, so no URI is requested. The
                    // recursion continues synchronously, using one stack frame per skipped
                    // speaker.
                    if (index + 1 < speakerList.size()) {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        getImageUri(index + 1);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                        for (Speaker s : speakerList) {
                            if (s.getSpeakerUserObject() != null) {
                                mSpeakerList.add(s);
                            }
                        }
                        sortAlphabetically(mSpeakerList);
                        speakerAdapter.setData(mSpeakerList);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // An index error is printed, and the chain stops without further adapter updates.
            e.printStackTrace();
        }

    }

    /**
     * Like getImageUri, this walks speakerList from index one speaker at a time, but it requests
     * the user profile URI, and only for speakers whose user has no image URL yet. Speakers that
     * already hold a URL, or have no user object, are passed over. The adapter is updated only
     * once, after the last index.
     */
    private void getUserProfilePicture(final int index) {
        try {
            if (index < speakerList.size()) {
                if (speakerList.get(index).getSpeakerUserObject() != null) {
                    if (speakerList.get(index).getSpeakerUserObject().getImageUrl() != null) {
                        if (index + 1 < speakerList.size()) {
                            getUserProfilePicture(index + 1);
                        } else {
                            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                            for (Speaker s : speakerList) {
                                if (s.getSpeakerUserObject() != null) {
                                    mSpeakerList.add(s);
                                }
                            }
                            sortAlphabetically(mSpeakerList);
                            speakerAdapter.setData(mSpeakerList);
                        }
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        // The previous observer was removed just above, so this is the only
                        // user-profile observer active.
                        firebaseStorageImageViewModel.getUserProfileUri(speakerList.get(index).getSpeakerKey())
                                .observe(lifecycleOwner, new Observer<Uri>() {
                                    @Override
                                    public void onChanged(@Nullable Uri uri) {
                                        if (uri != null) {
                                            // The index is checked again because speakerList may
                                            // have been replaced by a shorter list while the
                                            // request was pending.
                                            if (index < speakerList.size()) {
                                                if (speakerList.get(index) != null) {
                                                    if (speakerList.get(index).getSpeakerUserObject() != null) {
                                                        speakerList.get(index).getSpeakerUserObject().setImageUrl(uri);
                                                    }
                                                }
                                            }
                                        }
                                        if (index + 1 < speakerList.size()) {
                                            getUserProfilePicture(index + 1);
                                        } else {
                                            firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                            ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                                            for (Speaker s : speakerList) {
                                                if (s.getSpeakerUserObject() != null) {
                                                    mSpeakerList.add(s);
                                                }
                                            }
                                            sortAlphabetically(mSpeakerList);
                                            speakerAdapter.setData(mSpeakerList);
                                        }
                                    }
                                });
                    }
                } else {
                    if (index + 1 < speakerList.size()) {
                        getUserProfilePicture(index + 1);
                    } else {
                        firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        ArrayList<Speaker> mSpeakerList = new ArrayList<>();
                        for (Speaker s : speakerList) {
                            if (s.getSpeakerUserObject() != null) {
                                mSpeakerList.add(s);
                            }
                        }
                        sortAlphabetically(mSpeakerList);
                        speakerAdapter.setData(mSpeakerList);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts in place by the user's first name, then by last name when first names are equal, using
     * String.compareTo. The order is therefore case-sensitive, and uppercase letters sort before
     * lowercase. For example, Ana Lee, Ben Ray and Ana Kim come out as Ana Kim, Ana Lee, Ben Ray.
     */
    private void sortAlphabetically(ArrayList<Speaker> mSpeakerList) {
        try {
            Collections.sort(mSpeakerList, new Comparator<Speaker>() {
                @Override
                public int compare(Speaker speaker, Speaker t1) {
                    if (speaker != null && t1 != null) {
                        if (speaker.getSpeakerUserObject() != null && t1.getSpeakerUserObject() != null) {
                            if (speaker.getSpeakerUserObject().getFirstName().equals(t1.getSpeakerUserObject().getFirstName())) {
                                return speaker.getSpeakerUserObject().getLastName().compareTo(t1.getSpeakerUserObject().getLastName());
                            } else {
                                return speaker.getSpeakerUserObject().getFirstName().compareTo(t1.getSpeakerUserObject().getFirstName());
                            }
                        }
                    }
                    // A pair where either speaker or its user object is null compares as equal.
                    // Callers here pass only speakers that carry a user object.
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
