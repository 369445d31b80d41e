/*
 * Shows the signed-in user's activity notifications for the current event from Firebase Realtime
 * Database, loaded in pages of PAGE_COUNT. onCreateView resolves the per-event, per-user
 * reference; onStart clears the list and loads the first page; the scroll listener asks for more
 * when the list nears its end. getNotifications runs either a first-page query or one ending at a
 * cursor (lastTimeStampList, lastConferenceKey) taken from the oldest item of the previous page.
 * Each result is sorted newest first, stripped of push notifications and of keys already shown,
 * and appended to one list handed to the adapter. The flags isLoadingNotifs, isLastPage and
 * isFragmentInstantiated decide when the listener may load.
 */
package com.dorvanor.conference.pic.fragments.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.NotificationsRecyclerAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.ConferenceNotifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ActivitiesListFragment extends Fragment{

    /**
     * Query limit per page; the scroll listener also uses it as the minimum list size before it
     * checks the scroll position.
     */
    public static final int PAGE_COUNT = 5;

    /**
     * Becomes true only after a first page that returned data, so the scroll listener does not
     * page before then.
     */
    private boolean isFragmentInstantiated;

    private boolean isLoadingNotifs;
    private boolean isLoadingImages;
    private boolean isLastPage;

    private LinearLayoutManager layoutManager;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private List<ConferenceNotifications> conferenceNotificationsList;
    private List<String> conferenceKeys;
    private DatabaseReference userNotificationsDatabaseReference;
    private Query syncedQuery;
    /**
     * Together with lastTimeStampList, the cursor for the next page: the key and timestamp of the
     * oldest notification fetched so far.
     */
    private String lastConferenceKey;
    private Long lastTimeStampList;
    private TextView emptyStateText;
    private FragmentActivity fragmentActivity;

    public ActivitiesListFragment(){
        isFragmentInstantiated = false;
        isLoadingNotifs = false;
        isLoadingImages = false;
        isLastPage = false;
    }

    public static ActivitiesListFragment newInstance(){
        ActivitiesListFragment fragment = new ActivitiesListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activities_list, container, false);
        fragmentActivity = getActivity();
        emptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No activities recorded");
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(getActivity());
        layoutManager = new LinearLayoutManager(fragmentActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(notificationsRecyclerAdapter);
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount;
                int lastVisibleItem;
                // Only scrolling down (or a layout pass with dy 0) can trigger a load.
                if (dy >= 0) {
                    // totalItemCount holds the number of attached child views and lastVisibleItem
                    // the adapter's total count.
                    totalItemCount = layoutManager.getChildCount();
                    lastVisibleItem = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoadingNotifs && !isLastPage && isFragmentInstantiated) {
                        // With fewer than PAGE_COUNT items shown, the list cannot fill the screen,
                        // so it loads without checking position.
                        if (notificationsRecyclerAdapter.getData().size() > 0 && notificationsRecyclerAdapter.getData().size() >= PAGE_COUNT) {
                            // Loads when the last item is attached: 10 items, 6 attached views and
                            // first visible 4 give 6 + 4 ≥ 10.
                            if ((totalItemCount + firstVisibleItem) >= lastVisibleItem && firstVisibleItem >= 0 && lastVisibleItem >= PAGE_COUNT) {
                                getNotifications();
                            }
                        } else {
                            getNotifications();
                        }
                    } else {
                        Log.e("Notifs", "Not getting notifs list");
                    }
                }
            }
        });
        // A user must be signed in here, since getCurrentUser() returns null when none is.
        userNotificationsDatabaseReference = DatabaseTablesHelper.getUserEventNotificationsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity), FirebaseAuth.getInstance().getCurrentUser().getUid());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fresh lists make getNotifications take the first-page branch and restart the key check
        // on each start.
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        isLastPage = false;
        getNotifications();
    }

    private void getNotifications(){
        // An empty list means nothing loaded yet, so the query needs no cursor.
        if (conferenceNotificationsList.isEmpty()) {
            isLoadingNotifs = true;
            emptyStateText.setVisibility(View.GONE);
            // limitToLast on timestamp order picks the PAGE_COUNT newest entries; the snapshot
            // lists them oldest first.
            Query conferenceNotificationsDatabaseQuery = userNotificationsDatabaseReference.orderByChild("timestamp").limitToLast(PAGE_COUNT);
            // Switches cache syncing to this query.
            keepOnlySynced(conferenceNotificationsDatabaseQuery);
            conferenceNotificationsDatabaseQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Log.e("Activ", "Datasnapshot not null");

                        // A short page means no older entries remain, so scrolling stops
                        // requesting more.
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT || dataSnapshot.getChildrenCount() == 0){
                            isLastPage = true;
                        }
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> conferenceNotificationsList1 = new ArrayList<>();
                            for (DataSnapshot notifSnap : dataSnapshot.getChildren()) {
                                ConferenceNotifications conferenceNotifications = new ConferenceNotifications(false, notifSnap);
                                conferenceNotificationsList1.add(conferenceNotifications);
                            }
                            // Sorted newest first, so the list's last element is the oldest of the
                            // page.
                            sortByTimestamp(conferenceNotificationsList1);
                            for (ConferenceNotifications conferenceNotifications : conferenceNotificationsList1) {
                                // Push notifications are not shown, and a key already in
                                // conferenceKeys is dropped, which matters because the next page's
                                // query includes the cursor item again.
                                if (!conferenceNotifications.getPushNotif() && !conferenceKeys.contains(conferenceNotifications.getConferenceNotificationKey())) {
                                    conferenceNotificationsList.add(conferenceNotifications);
                                    conferenceKeys.add(conferenceNotifications.getConferenceNotificationKey());
                                }
                            }
                            // The cursor comes from the unfiltered page, so it still moves past
                            // pages made only of push notifications.
                            lastConferenceKey = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1).getConferenceNotificationKey();
                            lastTimeStampList = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1).getConferenceNotificationTimestamp();
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0){
                                // The adapter receives the whole accumulated list, not just this
                                // page.
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            lastConferenceKey = "";
                            lastTimeStampList = 0l;
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0){
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Set even for a first page with no new visible items, which allows the
                        // scroll listener to call again.
                        isFragmentInstantiated = true;
                    } else {

                        // No data at all: marks the last page without setting
                        // isFragmentInstantiated, so the scroll listener stays inactive.
                        Log.e("Activ", "No Data Found");
                        isLoadingNotifs = false;
                        isLastPage = true;
                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On error isLastPage is unchanged, so a later scroll may try again.
                    Log.e("Activ", "Database Error Occurred", databaseError.toException());
                    isLoadingNotifs = false;
                    emptyStateText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            isLoadingNotifs = true;
            // endAt with a key includes the cursor item itself: after a page of timestamps
            // 50,40,30,20,10 the next query ends at (10, key) and returns 10 plus up to four older
            // ones; the repeat is dropped by the key check while still counting toward PAGE_COUNT.
            Query conferenceNotificationsDatabaseQuery = userNotificationsDatabaseReference.orderByChild("timestamp").limitToLast(PAGE_COUNT).endAt(lastTimeStampList, lastConferenceKey);
            keepOnlySynced(conferenceNotificationsDatabaseQuery);
            conferenceNotificationsDatabaseQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT || dataSnapshot.getChildrenCount() == 0){
                            isLastPage = true;
                        }
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> conferenceNotificationsList1 = new ArrayList<>();
                            for (DataSnapshot notifSnap : dataSnapshot.getChildren()) {
                                ConferenceNotifications conferenceNotifications = new ConferenceNotifications(false,
                                        notifSnap);
                                conferenceNotificationsList1.add(conferenceNotifications);
                            }
                            sortByTimestamp(conferenceNotificationsList1);
                            for (ConferenceNotifications conferenceNotifications : conferenceNotificationsList1) {
                                if (!conferenceNotifications.getPushNotif() && !conferenceKeys.contains(conferenceNotifications.getConferenceNotificationKey())) {
                                    conferenceNotificationsList.add(conferenceNotifications);
                                    conferenceKeys.add(conferenceNotifications.getConferenceNotificationKey());
                                }
                            }
                            // Moves the cursor to the oldest item of this page for the following
                            // request.
                            lastConferenceKey = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1).getConferenceNotificationKey();
                            lastTimeStampList = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1).getConferenceNotificationTimestamp();
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0){
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Clears the cursor when the snapshot has a value but no children.
                            lastConferenceKey = "";
                            lastTimeStampList = 0l;
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0){
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // An empty later page marks the end of paging.
                        isLoadingNotifs = false;
                        isLastPage = true;
                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Activ", "Database Error Occurred", databaseError.toException());
                    isLoadingNotifs = false;
                    // Unlike the first-page error, this leaves the empty-state text alone so
                    // loaded items stay in view.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * keepSynced(true) keeps the query's data fresh in the local cache; turning the previous one
     * off means only one query at a time stays synced.
     */
    private void keepOnlySynced(Query query) {
        if (syncedQuery != null) {
            syncedQuery.keepSynced(false);
        }
        syncedQuery = query;
        syncedQuery.keepSynced(true);
    }

    /**
     * Sorts the given list in place by timestamp descending (second compared to first); null items
     * or timestamps compare as equal.
     */
    private void sortByTimestamp(List<ConferenceNotifications> conferenceNotificationsList) {
        try {
            Collections.sort(conferenceNotificationsList,
                    new Comparator<ConferenceNotifications>() {
                        @Override
                        public int compare(ConferenceNotifications conferenceNotificationsOne, ConferenceNotifications conferenceNotificationsTwo) {
                            if (conferenceNotificationsOne != null && conferenceNotificationsTwo != null) {
                                if (conferenceNotificationsOne.getConferenceNotificationTimestamp() != null && conferenceNotificationsTwo.getConferenceNotificationTimestamp() != null) {
                                    return conferenceNotificationsTwo.getConferenceNotificationTimestamp().compareTo(conferenceNotificationsOne.getConferenceNotificationTimestamp());
                                } else {
                                    return 0;
                                }
                            } else {
                                return 0;
                            }
                        }
                    }
            );
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

}
