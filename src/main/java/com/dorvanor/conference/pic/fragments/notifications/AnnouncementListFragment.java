/*
 * Shows the current event's announcements as a list that grows page by page from the Firebase
 * Realtime Database. Each onStart clears the cursor and the accumulated lists and calls
 * getNotifications, which fetches the newest PAGE_COUNT entries ordered by send_by_timestamp.
 * Later calls come from the scroll listener and fetch the PAGE_COUNT entries ending at the saved
 * timestamp and key. Every page is sorted newest first, filtered and appended to one accumulated
 * list, which is handed to the adapter. The loading, last-page and instantiated flags are shared
 * by the listener and the query callbacks, and they keep fetches from overlapping or running past
 * the end.
 */
package com.dorvanor.conference.pic.fragments.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class AnnouncementListFragment extends ThemedFragment {

    /**
     * Page size for every query. It is also the adapter size below which the scroll listener
     * fetches again without checking the scroll position.
     */
    public static final int PAGE_COUNT = 5;
    /**
     * Becomes true only when a first-page query returns a value, and nothing here resets it; while
     * it is false the scroll listener never fetches.
     */
    private boolean isFragmentInstantiated = false;
    private String lastConferenceKey;
    /**
     * Timestamp half of the paging cursor, paired with lastConferenceKey. Null selects the
     * first-page query, and any other value, including 0, selects the endAt query.
     */
    private Long lastTimeStampList;

    private FragmentActivity fragmentActivity;
    private TextView emptyStateText;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    private boolean isLoadingNotifs = false;
    private boolean isLoadingImages = false;
    /**
     * Set when a query returns fewer than PAGE_COUNT children or no value at all; it stops scroll
     * fetches until onStart clears it.
     */
    private boolean isLastPage = false;

    private RecyclerView recyclerView;

    private DatabaseReference eventNotificationsDatabaseReference;

    /**
     * The single query this fragment currently keeps synced; see keepOnlySynced.
     */
    private Query syncedQuery;

    /**
     * Filtered notifications gathered from all pages since the last onStart; this same list is
     * passed to the adapter after each page.
     */
    private List<ConferenceNotifications> conferenceNotificationsList;

    /**
     * Keys already in conferenceNotificationsList, so that an entry fetched twice is skipped, such
     * as the cursor entry that endAt returns again in the next page.
     */
    private List<String> conferenceKeys;

    /**
     * Builds the fragment with an empty argument bundle; nothing in this class reads the
     * arguments.
     */
    public static AnnouncementListFragment newInstance() {
        AnnouncementListFragment fragment = new AnnouncementListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AnnouncementListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_announcement_list, container, false);

        fragmentActivity = getActivity();

        emptyStateText = (TextView) layout.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No announcements found");

        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);

        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view_list);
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
                // Only downward or zero scrolls can trigger a fetch.
                if (dy >= 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // This holds the first visible position, so the test below asks whether the
                    // visible window reaches the last item: with 10 items, 4 on screen and the
                    // first at 6, 4 + 6 >= 10 triggers a fetch.
                    int lastCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoadingNotifs && !isLastPage && isFragmentInstantiated) {
                        // With at least PAGE_COUNT items loaded, a fetch happens only near the
                        // end; with fewer, the else branch fetches on any qualifying scroll
                        // regardless of position.
                        if (notificationsRecyclerAdapter.getData().size() > 0 && notificationsRecyclerAdapter.getData().size() >= PAGE_COUNT) {
                            if ((visibleItemCount + lastCompletelyVisibleItemPosition) >= totalItemCount
                                    && lastCompletelyVisibleItemPosition >= 0 && totalItemCount >= PAGE_COUNT) {
                                getNotifications();
                            }
                        } else {
                            Log.e("Notifs", "Should be getting notif list again");
                            getNotifications();
                        }
                    } else {
                        Log.e("Notifs", "Not getting notifs list");
                    }
                }
            }
        });

        // Built here because onStart runs after onCreateView, so getNotifications always finds a
        // reference. The event id is read from preferences only when the view is created.
        eventNotificationsDatabaseReference = DatabaseTablesHelper
                .getEventNotificationsDatabaseReference(ConferenceApplication.getInstance()
                        .getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing the cursor makes getNotifications take the first-page branch again.
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        lastTimeStampList = null;
        // Cleared so that a fresh first page can lead to further pages again.
        isLastPage = false;

        getNotifications();
    }

    private void getNotifications() {
        // No saved cursor means the newest page is fetched. Otherwise the page ends at the saved
        // cursor.
        if (lastTimeStampList == null) {
            // Set before the query so the scroll listener cannot start a second fetch while this
            // one is pending.
            isLoadingNotifs = true;
            emptyStateText.setVisibility(View.GONE);

            // limitToLast on the ascending send_by_timestamp order yields the PAGE_COUNT largest
            // timestamps, which are the newest entries.
            Query mLastQuery = eventNotificationsDatabaseReference.orderByChild("send_by_timestamp")
                    .limitToLast(PAGE_COUNT);
            // Moves the keep-synced flag from the previous query to this one.
            keepOnlySynced(mLastQuery);
            mLastQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        // A short page means nothing older remains: 3 children with PAGE_COUNT 5
                        // marks the last page.
                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }

                        if (dataSnapshot.getChildrenCount() > 0) {

                            List<ConferenceNotifications> conferenceNotificationsList1 = new ArrayList<>();
                            for (DataSnapshot dataSnapshot1 :
                                    dataSnapshot.getChildren()) {
                                conferenceNotificationsList1.add(new ConferenceNotifications(true, dataSnapshot1));
                            }

                            // Firebase delivers the children in ascending order, and this sort
                            // reverses them so the newest comes first and the last element has the
                            // smallest timestamp.
                            sortByTimestamp(conferenceNotificationsList1);

                            for (ConferenceNotifications conferenceNotifications : conferenceNotificationsList1) {
                                // Keeps only entries whose push flag is set, whose key is not yet
                                // listed and whose timestamp is not in the future. Entries that
                                // fail the filter are skipped but still set the cursor below.
                                if (conferenceNotifications.getPushNotif() && !conferenceKeys.contains(conferenceNotifications.getConferenceNotificationKey())
                                    && conferenceNotifications.getConferenceNotificationTimestamp() <= System.currentTimeMillis()) {
                                    conferenceNotificationsList.add(conferenceNotifications);
                                    conferenceKeys.add(conferenceNotifications.getConferenceNotificationKey());
                                }
                            }

                            //Update the values
                            lastConferenceKey = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1)
                                    .getConferenceNotificationKey();
                            // The cursor comes from the unfiltered sorted page, so entries hidden
                            // by the filter are not requested again. With timestamps 500, 400,
                            // 300, 200, 100 the cursor is 100 with its key. The next endAt query
                            // returns up to 5 entries ending at 100 inclusive, and 100 itself is
                            // dropped as a known key.
                            lastTimeStampList = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1)
                                    .getConferenceNotificationTimestamp();

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            // The whole accumulated list goes to the adapter; if every entry so
                            // far was filtered out, the empty state shows instead.
                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            //Update the values
                            lastConferenceKey = "";
                            // 0 is non-null, so the next call takes the endAt branch.
                            lastTimeStampList = 0L;

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }

                        // This is the only place that enables paging from scroll, so a first page
                        // with no value leaves it off.
                        isFragmentInstantiated = true;
                    } else {
                        // A null value means the node holds no data, so this counts as the last
                        // page.
                        isLoadingNotifs = false;
                        isLastPage = true;
                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // The loading flag is cleared and the spinner gives way to the empty state. A
                    // later onStart requests the first page again.
                    isLoadingNotifs = false;
                    progressBar.setVisibility(View.GONE);
                    if (conferenceNotificationsList.isEmpty()) {
                        emptyStateText.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Unlike the first-page branch, this one does not hide the empty state before
            // fetching.
            isLoadingNotifs = true;

            // endAt with both timestamp and key bounds the page inclusively at the cursor entry,
            // and limitToLast keeps the PAGE_COUNT entries up to and including it.
            Query mLastQuery = eventNotificationsDatabaseReference.orderByChild("send_by_timestamp")
                    .limitToLast(PAGE_COUNT)
                    .endAt(lastTimeStampList, lastConferenceKey);
            keepOnlySynced(mLastQuery);
            mLastQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        if (dataSnapshot.getChildrenCount() < PAGE_COUNT || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }

                        if (dataSnapshot.getChildrenCount() > 0) {

                            List<ConferenceNotifications> conferenceNotificationsList1 = new ArrayList<>();
                            for (DataSnapshot dataSnapshot1 :
                                    dataSnapshot.getChildren()) {
                                conferenceNotificationsList1.add(new ConferenceNotifications(true, dataSnapshot1));
                            }

                            sortByTimestamp(conferenceNotificationsList1);

                            // Same filter as on the first page; here the key check is what rejects
                            // the repeated cursor entry.
                            for (ConferenceNotifications conferenceNotifications : conferenceNotificationsList1) {
                                if (conferenceNotifications.getPushNotif() && !conferenceKeys.contains(conferenceNotifications.getConferenceNotificationKey())
                                        && conferenceNotifications.getConferenceNotificationTimestamp() <= System.currentTimeMillis()) {
                                    conferenceNotificationsList.add(conferenceNotifications);
                                    conferenceKeys.add(conferenceNotifications.getConferenceNotificationKey());
                                }
                            }

                            //Update the values
                            lastConferenceKey = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1)
                                    .getConferenceNotificationKey();
                            lastTimeStampList = conferenceNotificationsList1.get(conferenceNotificationsList1.size() - 1)
                                    .getConferenceNotificationTimestamp();

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            //Update the values
                            lastConferenceKey = "";
                            lastTimeStampList = 0L;

                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);

                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // No value at or before the cursor, so paging stops.
                        isLoadingNotifs = false;
                        isLastPage = true;
                        emptyStateText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only the flag is cleared and the cursor stays put, so the next qualifying
                    // scroll requests the same page again.
                    isLoadingNotifs = false;
                }
            });
        }
    }

    /**
     * Keeps at most one of this fragment's queries synced: the previous query is released before
     * the new one is held, so each fetch moves the flag instead of adding another synced query.
     */
    private void keepOnlySynced(Query query) {
        if (syncedQuery != null) {
            syncedQuery.keepSynced(false);
        }
        syncedQuery = query;
        syncedQuery.keepSynced(true);
    }

    /**
     * Sorts in place, newest first, by comparing t2 to t1: 100, 300, 200 becomes 300, 200, 100. A
     * null item or null timestamp compares as equal, so its place follows the stable order of
     * Collections.sort.
     */
    private void sortByTimestamp(List<ConferenceNotifications> list) {
        try {
            Collections.sort(list, new Comparator<ConferenceNotifications>() {
                @Override
                public int compare(ConferenceNotifications t1, ConferenceNotifications t2) {
                    if (t1 != null && t2 != null) {
                        if (t1.getConferenceNotificationTimestamp() != null && t2.getConferenceNotificationTimestamp() != null) {
                            return t2.getConferenceNotificationTimestamp().compareTo(t1.getConferenceNotificationTimestamp());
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
}
