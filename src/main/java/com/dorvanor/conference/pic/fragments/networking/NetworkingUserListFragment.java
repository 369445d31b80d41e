/*
 * Shows the event's networking participants in an alphabetically indexed list: either every
 * participant with networking data except the signed-in user, or only the participants that user
 * marked as favorites. Each onStart resets the lists and starts a chain of one-shot Realtime
 * Database reads. The chain reads the user's favorites with their notes, then the event
 * participants, then user records in pages of 100 matched against the participants, then keyword
 * records in pages of 50. When the keywords are done, the list is sorted and shown; profile
 * picture URLs are then fetched from Storage one user at a time, and the list is shown again with
 * images. Every step reads and extends the same list fields, so each step relies on the earlier
 * ones having filled them in key order.
 */
package com.dorvanor.conference.pic.fragments.networking;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.NetworkingUsersAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.EventNetworking;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class NetworkingUserListFragment extends ThemedFragment{

    /**
     * Log tag for this fragment's messages; the database error callbacks use their own short tags
     * instead.
     */
    public static final String TAG = "NetworkingUserListFragment";
    /**
     * Captured in onCreateView and used by the database callbacks to post view changes, and by
     * onStop to reach the cache directory.
     */
    private Activity mActivity;

    /**
     * Argument key under which newInstance stores the favorites flag and onCreate reads it back.
     */
    private static final String IS_FAVORITE = "is_favorite_indicator";
    /**
     * True shows only favorited participants; false shows all participants with networking data
     * and marks the favorited ones.
     */
    private Boolean isFavoriteUsers = false;

    //Firebase Reference
    private DatabaseReference eventParticipantsDatabaseReference;
    /**
     * Node of the signed-in user's favorites for the current event; it stays null if the event or
     * the user could not be looked up in onCreateView.
     */
    private DatabaseReference eventParticipantFavoritesDatabaseReference;

    //Array
    private HashMap<String, String> userNotesHashMap;
    private ArrayList<String> favoriteKeysList;
    /**
     * Keys of the keyword records read so far, in read order; its size and its last entry drive
     * the next keyword page.
     */
    private ArrayList<String> userKeyList;
    /**
     * Users matched to participants, appended in key order during paging and sorted by first name
     * once shown; the adapter is built on this same list.
     */
    private ArrayList<User> userList;
    /**
     * Participants kept for display, in key order, each carrying the favorite flag and note taken
     * from userNotesHashMap.
     */
    private ArrayList<EventNetworking> eventNetworkingArrayList;

    //View
    private IndexFastScrollRecyclerView recyclerViewUserList;
    private ProgressBar progressBar;
    /**
     * Shown with a mode-specific message whenever a step ends with nothing to list or a read is
     * cancelled.
     */
    private TextView emptyStateText;

    //Listener
    private ValueEventListener eventParticipantsValueListener;
    /**
     * Single-shot listener that starts the whole load chain; onStart registers it and onDestroy
     * removes it.
     */
    private ValueEventListener eventParticipantFavoritesValueListener;

    //Query
    private Query getEventParticipants;
    /**
     * Holds the same reference as the favorites node, without ordering; it is assigned in
     * setParticipantFavoritesListener.
     */
    private Query getEventParticipantFavorites;

    //Adapter
    private NetworkingUsersAdapter networkingUserAdapter;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the mode
     * comes through the argument Bundle instead.
     */
    public NetworkingUserListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the mode in the arguments so it survives recreation; a fragment created without
     * arguments falls back to the all-participants mode.
     */
    public static NetworkingUserListFragment newInstance(Boolean isFavoriteUser){
        NetworkingUserListFragment networkingUsersFragment = new NetworkingUserListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FAVORITE,isFavoriteUser);
        networkingUsersFragment.setArguments(args);
        return networkingUsersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field keeps its default of false.
        if(getArguments() != null){
            isFavoriteUsers = getArguments().getBoolean(IS_FAVORITE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept before any read starts, since the callbacks below use it.
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_networking_users, container, false);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking),false);

        // Building both references needs the current event and the signed-in user; if either
        // lookup throws, the stack trace is printed and the references stay null, so the queries
        // built from them are null too.
        try {
            eventParticipantsDatabaseReference = DatabaseTablesHelper.getEventParticipantsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticpantFavoritesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        userKeyList = new ArrayList<>();

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        emptyStateText = (TextView)view.findViewById(R.id.textview_empty_state_text);
        recyclerViewUserList = (IndexFastScrollRecyclerView)view.findViewById(R.id.recycler_user_list);
        // The empty-state message depends on the mode; later steps change only its visibility.
        if(isFavoriteUsers)
            emptyStateText.setText("No Favorite Users");
        else{
            emptyStateText.setText("No Users Available");
        }
        // All lists start empty here, and onStart resets them again before each load.
        userNotesHashMap = new HashMap<>();
        userList = new ArrayList<>();
        eventNetworkingArrayList = new ArrayList<>();
        favoriteKeysList = new ArrayList<>();
        // The participants listener is built first because the favorites callback hands control to
        // it. Neither call reads anything; the reads start in onStart.
        setEventParticipantListener();
        setParticipantFavoritesListener();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG,"On Start Is Called");
        // The whole load runs on every start, including a return from another screen, and only
        // when the favorites query exists; without it, no read starts and the views keep their
        // initial state.
        if(getEventParticipantFavorites != null && eventParticipantFavoritesValueListener != null){
            Log.e(TAG,"Set Event Participant Favorite Listener");
            // Rebuilding the lists first keeps a repeated start from appending the same users and
            // participants a second time.
            userNotesHashMap = new HashMap<>();
            userList = new ArrayList<>();
            eventNetworkingArrayList = new ArrayList<>();
            userKeyList = new ArrayList<>();
            // Removing first keeps the same listener object from being registered twice when
            // onStart runs again.
            getEventParticipantFavorites.removeEventListener(eventParticipantFavoritesValueListener);
            // keepSynced keeps the local copy of this node updated with the server, so later reads
            // can be served from it.
            getEventParticipantFavorites.keepSynced(true);
            getEventParticipantFavorites.addListenerForSingleValueEvent(eventParticipantFavoritesValueListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Single-value listeners detach after they fire; removing them here also covers reads that
        // had not answered yet when the fragment is destroyed.
        if(getEventParticipants != null && eventParticipantsValueListener != null){
            getEventParticipants.removeEventListener(eventParticipantsValueListener);
        }

        if(getEventParticipantFavorites != null && eventParticipantFavoritesValueListener != null){
            getEventParticipantFavorites.removeEventListener(eventParticipantFavoritesValueListener);
        }
    }

    /**
     * Builds, without registering, the listener that reads the favorites into userNotesHashMap and
     * then decides whether to go on. In the all-participants mode the participant read always
     * follows, whatever the favorites were. In the favorites mode it follows only when at least
     * one favorite was found.
     */
    private void setParticipantFavoritesListener(){
        getEventParticipantFavorites = eventParticipantFavoritesDatabaseReference;
        eventParticipantFavoritesValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.getValue() != null){
                    Log.e(TAG,"Getting Event Participant Favorites");
                    for(DataSnapshot ds : dataSnapshot.getChildren()){
                        // Each child key is a participant key; a missing note child is stored as
                        // an empty string, so every favorite has a value in the map.
                        if(ds.hasChild("note")) {
                            userNotesHashMap.put(ds.getKey(), (String) ds.child("note").getValue());
                        }else{
                            userNotesHashMap.put(ds.getKey(), "");
                        }
                    }
                    // A nonempty map leads to the participant read in both modes.
                    if(userNotesHashMap.size() > 0){
                        getEventParticipants.removeEventListener(eventParticipantsValueListener);
                        getEventParticipants.keepSynced(true);
                        getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                    }else{
                        // With no favorites, the favorites mode has nothing to show and stops here
                        // with the empty state; the other mode still lists everyone.
                        if(isFavoriteUsers) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptyStateText.setVisibility(View.VISIBLE);
                                    recyclerViewUserList.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }else{
                            getEventParticipants.removeEventListener(eventParticipantsValueListener);
                            getEventParticipants.keepSynced(true);
                            getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                        }
                    }
                }else{
                    // A missing favorites node is handled the same way as an empty one.
                    if(isFavoriteUsers) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.VISIBLE);
                                recyclerViewUserList.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }else {
                        getEventParticipants.removeEventListener(eventParticipantsValueListener);
                        getEventParticipants.keepSynced(true);
                        getEventParticipants.addListenerForSingleValueEvent(eventParticipantsValueListener);
                    }
                }
            }

            @Override
            public void onCancelled(final DatabaseError databaseError) {
                Log.e("EFavorites",databaseError.getDetails());
                Log.e("EFavorites",databaseError.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        emptyStateText.setVisibility(View.VISIBLE);
                        recyclerViewUserList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Builds, without registering, the listener that turns the participant node into
     * eventNetworkingArrayList and starts user paging at the first kept participant's key. A
     * missing node, an empty result or a cancelled read shows the empty state.
     */
    private void setEventParticipantListener(){
        // Participants are read in key order, which matches the key order used when paging users;
        // the matching in callUsersList depends on this.
        // Null when the reference could not be built; onStart then reads nothing.
        getEventParticipants = eventParticipantsDatabaseReference == null ? null : eventParticipantsDatabaseReference.orderByKey();
        eventParticipantsValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.getValue() != null){
                    Log.e(TAG,"Getting Event Participants");

                    for(DataSnapshot ds : dataSnapshot.getChildren()){
                        // Only participants with a networking child are kept, and the signed-in
                        // user is left out of their own list.
                        if(ds.hasChild("networking") && !ds.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                            EventNetworking eventNetworking = new EventNetworking(ds.child("networking"));
                            // The participant key is stored on the entry because user records are
                            // matched against it later.
                            eventNetworking.setParticipantKey(ds.getKey());

                            // In the favorites mode a participant is kept only when it has an
                            // entry in userNotesHashMap; the other mode keeps everyone and only
                            // marks the favorites with their notes.
                            if(isFavoriteUsers){
                                if(userNotesHashMap.containsKey(ds.getKey())){
                                    eventNetworking.setUserIsFavorite(true);
                                    eventNetworking.setUserNetworkingNotes(userNotesHashMap.get(ds.getKey()));
                                    eventNetworkingArrayList.add(eventNetworking);
                                }
                            }else{
                                if(userNotesHashMap.containsKey(ds.getKey())){
                                    eventNetworking.setUserIsFavorite(true);
                                    eventNetworking.setUserNetworkingNotes(userNotesHashMap.get(ds.getKey()));
                                }

                                eventNetworkingArrayList.add(eventNetworking);
                            }
                        }
                    }
                    // Both modes start paging with 100 users from the first kept participant's
                    // key, which is the smallest kept key because the participants were read in
                    // key order.
                    if(eventNetworkingArrayList.size() > 0){
                        Log.e(TAG,"Call User Details");
                        Log.e(TAG,"Networking List Is: "+eventNetworkingArrayList.size());
                        if (isFavoriteUsers) {
                            callUsersList(0, 100, eventNetworkingArrayList.get(0).getParticipantKey());
                        }else {
                            callUsersList(0, 100, eventNetworkingArrayList.get(0).getParticipantKey());
                        }
                    }else{
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.VISIBLE);
                                recyclerViewUserList.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }else{
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emptyStateText.setVisibility(View.VISIBLE);
                            recyclerViewUserList.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(final DatabaseError databaseError) {
                Log.e("EParticipants",databaseError.getDetails());
                Log.e("EParticipants",databaseError.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyStateText.setVisibility(View.VISIBLE);
                        recyclerViewUserList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * Reads the event's keyword records page by page in key order and gives each matching user the
     * event keywords listed under its record. With a key, the pages are bounded by the given key
     * and the last user's key. Without one, reading starts at the first record and goes on while
     * fewer records than users have been read. The chain ends by showing the list and starting the
     * picture fetch, also when a page comes back empty.
     */
    private void getUserKeywordsList(final int count, final int increment, @Nullable String key){
        if(key != null) {
            if(!isFavoriteUsers) {
                Log.e(TAG, "Received user keywords #: " + userList.size());
            }
            // Reads at most increment keyword records, starting at key and including it, and
            // stops at the key of the last user in userList, which is still in key order here.
            Query eventUserKeywordsQuery = DatabaseTablesHelper.getEventUserKeywordsList(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).orderByKey().startAt(key).endAt(userList.get(userList.size() - 1).getUserKey()).limitToFirst(increment);
            eventUserKeywordsQuery.keepSynced(true);
            eventUserKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            // A later page starts at (and so re-reads) the last record of the one
                            // before, which is skipped here.
                            if(ds != null && ds.getValue() != null && !(count > 0 && ds.getKey().equals(key))) {
                                // Every record read counts, even one whose user is not in
                                // userList, so userKeyList can hold more keys than there are
                                // users.
                                userKeyList.add(ds.getKey());
                                // Keyword ids are matched against the event's keyword list; the
                                // matched Keyword objects are the event's own instances, flagged
                                // checked in place, so one instance can sit in several users'
                                // lists.
                                ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                                for (DataSnapshot keywordDS : ds.getChildren()) {
                                    String keywordKey = keywordDS.getKey();
                                    if(ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0){
                                        for(Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()){
                                            if(keyword.getKeywordId().equals(keywordKey)){
                                                keyword.setChecked(true);
                                                chosenKeywords.add(keyword);
                                                break;
                                            }
                                        }
                                    }
                                }
                                try {
                                    // Linear search for the user whose key equals the record key;
                                    // only the first match gets the keywords.
                                    for (int i = 0; i < userList.size(); i++) {
                                        if (i < userList.size()) {
                                            if (userList.get(i) != null && ds.getKey().equals(userList.get(i).getUserKey())) {
                                                userList.get(i).setChosenKeywords(chosenKeywords);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Worked example: the first page asks for 50 records from the first user's
                        // key; if it returns 50, the next call is (50, 50, key of the 50th
                        // record). That page re-reads the 50th record, which the count check
                        // skips, so it adds at most 49 new keys, while its child count of 50 still
                        // lets paging go on.
                        int previousKeywordCount = userKeyList.size();
                        // Another page is requested only while a page returns at least increment
                        // records; a shorter page means the last user's key has been reached, which
                        // ends the chain and shows the list.
                        if (dataSnapshot.getChildrenCount() >= increment) {
                            // The next page starts at the last record read.
                            getUserKeywordsList(previousKeywordCount, 50, userKeyList.get(userKeyList.size() - 1));
                        } else {
                            // Shows the sorted list at once, then fetches pictures, which shows
                            // the list again when done.
                            showUserList();
                            getUserProfilePicture(0);
                        }
                    }else{
                        showUserList();
                        getUserProfilePicture(0);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled page still shows whatever keywords were attached up to that
                    // point.
                    Log.e("Keywords",databaseError.getMessage());
                    Log.e("Keywords",databaseError.getDetails());
                    showUserList();
                    getUserProfilePicture(0);
                }
            });
        }else{
            if(!isFavoriteUsers) {
                Log.e(TAG, "Received user keywords #: " + (count + increment));
            }
            // Without a key, the read starts at the event's first keyword record and has no upper
            // bound.
            Query eventUserKeywordsQuery = DatabaseTablesHelper.getEventUserKeywordsList(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).orderByKey().limitToFirst(increment);
            eventUserKeywordsQuery.keepSynced(true);
            eventUserKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.e(TAG,"Received On Data Changed");
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Log.e(TAG,"Main SnapShot Received: "+dataSnapshot.toString());
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            if(ds != null && ds.getValue() != null) {
                                userKeyList.add(ds.getKey());
                                ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                                for (DataSnapshot keywordDS : ds.getChildren()) {
                                    String keywordKey = keywordDS.getKey();
                                    if(ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0){
                                        for(Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()){
                                            if(keyword.getKeywordId().equals(keywordKey)){
                                                keyword.setChecked(true);
                                                chosenKeywords.add(keyword);
                                                break;
                                            }
                                        }
                                    }
                                }
                                try {
                                    for (int i = 0; i < userList.size(); i++) {
                                        if (i < userList.size()) {
                                            if (userList.get(i) != null && ds.getKey().equals(userList.get(i).getUserKey())) {
                                                userList.get(i).setChosenKeywords(chosenKeywords);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.e(TAG, "Go to Next");
                        int previousKeywordCount = userKeyList.size();
                        // This branch pages on while fewer keyword records than users have been
                        // read; the next call takes the key branch, starting from the last record
                        // read.
                        if (previousKeywordCount < userList.size()) {
                            getUserKeywordsList(previousKeywordCount, 50, userKeyList.get(userKeyList.size() - 1));
                        } else {
                            showUserList();
                            getUserProfilePicture(0);
                        }
                    }else{
                        showUserList();
                        getUserProfilePicture(0);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read here only logs, so the list is not shown and no pictures
                    // are fetched.
                    Log.e("Keywords",databaseError.getMessage());
                    Log.e("Keywords",databaseError.toException().getMessage());
                }
            });
        }
    }

    /**
     * Reads the user table ordered by key, increment entries at a time, and appends each user that
     * matches a participant, attaching that participant's networking data. Users who are not
     * participants are dropped. The key branch hands its result to finishUsersList; the branch
     * without a key goes straight to keyword paging from the first user's key.
     */
    private void callUsersList(final int count, final int increment, @Nullable String key){
        if(key != null) {
            // startAt includes the given key, so the page begins with that participant's own user
            // record if one exists.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).orderByKey().startAt(key).limitToFirst(increment).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.getValue() != null){
                        if(!isFavoriteUsers) {
                            Log.e(TAG,"Received user information #: " + (count + increment));
                        }
                        for(DataSnapshot ds : dataSnapshot.getChildren()){
                            User user = ds.getValue(User.class);
                            if(user != null){
                                // The user key comes from the snapshot key, which is then compared
                                // with each participant key.
                                user.setUserKey(ds.getKey());
                                // Linear search over the participants, so a page of 100 users
                                // against n participants costs up to 100 times n comparisons.
                                for(int i = 0; i < eventNetworkingArrayList.size(); i++){
                                    if(eventNetworkingArrayList.get(i) != null && eventNetworkingArrayList.get(i).getParticipantKey().equals(user.getUserKey())){
                                        user.setEventNetworking(eventNetworkingArrayList.get(i));
                                        userList.add(user);
                                        break;
                                    }
                                }
                            }
                        }
                        int prevItemCount = userList.size();
                        // Paging continues while a page matches someone and some participant has
                        // no user yet. For example, 250 participants with 100 matched after the
                        // first page lead to a second page starting at the participant key at
                        // index 100, the first one not yet matched. An empty page or a cancelled
                        // read ends the chain with the users read so far.
                        if(prevItemCount > count && prevItemCount < eventNetworkingArrayList.size()){
                            callUsersList(prevItemCount, 100, eventNetworkingArrayList.get(prevItemCount).getParticipantKey());
                        }else{
                            finishUsersList();
                        }
                    }else{
                        finishUsersList();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    finishUsersList();
                }
            });
        }else{
            Log.e(TAG,"Networking List Here");
            // Reads from the first user in key order, with no starting key.
            DatabaseTablesHelper.getUserListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()).orderByKey().limitToFirst(increment).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.getValue() != null){
                        if(!isFavoriteUsers) {
                            Log.e(TAG,"Received user information #: " + (count + increment));
                        }
                        for(DataSnapshot ds : dataSnapshot.getChildren()){
                            User user = ds.getValue(User.class);
                            if(user != null){
                                user.setUserKey(ds.getKey());
                                for(int i = 0; i < eventNetworkingArrayList.size(); i++){
                                    if(eventNetworkingArrayList.get(i) != null && eventNetworkingArrayList.get(i).getParticipantKey().equals(user.getUserKey())){
                                        user.setEventNetworking(eventNetworkingArrayList.get(i));
                                        userList.add(user);
                                        break;
                                    }
                                }
                            }
                        }
                        int prevItemCount = userList.size();
                        // Same continuation rule as in the key branch; when paging ends, keyword
                        // paging starts from the first matched user's key.
                        if(prevItemCount > count && prevItemCount < eventNetworkingArrayList.size()){
                            callUsersList(prevItemCount, 100, eventNetworkingArrayList.get(prevItemCount).getParticipantKey());
                        }else{
                            Log.e(TAG,"Getting User Keywords");
                            getUserKeywordsList(0,50, userList.get(0).getUserKey());
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    //Do Nothing For User Details
                }
            });
        }
    }

    /** Sorts the users by first name and shows them in place of the progress bar. */
    private void showUserList(){
        // Runs at the end of each keyword chain and again after the last picture; each run
        // re-sorts userList and builds a new adapter. Firebase delivers its callbacks on the main
        // thread, where runOnUiThread runs the block at once, so the sort finishes before the
        // following getUserProfilePicture(0) reads userList by index.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sortAlphabetically();
                progressBar.setVisibility(View.GONE);
                emptyStateText.setVisibility(View.GONE);
                recyclerViewUserList.setVisibility(View.VISIBLE);
                recyclerSetUp();
            }
        });
    }

    /**
     * Ends the user paging. With at least one user, keyword paging starts at the first user's key;
     * userList is still in key order at this point, which the keyword query's range needs. With no
     * users, the empty state is shown.
     */
    private void finishUsersList(){
        if(userList.size() > 0){
            getUserKeywordsList(0,50, userList.get(0).getUserKey());
        }else{
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emptyStateText.setVisibility(View.VISIBLE);
                    recyclerViewUserList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reads participants' user records one at a time, starting at index count of
     * eventNetworkingArrayList, and appends each record found with its participant's networking
     * data. After the last participant, keywords are read per user through getUserKeywords. A
     * count past the end reads nothing.
     */
    private void callUserDetailsListener(final int count){
        try {
            if(count < eventNetworkingArrayList.size()) {
                Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventNetworkingArrayList.get(count).getParticipantKey());
                getUserDetailsQuery.keepSynced(true);
                getUserDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot != null && dataSnapshot.getValue() != null ){
                            User user = dataSnapshot.getValue(User.class);
                            if(user != null){
                                user.setUserKey(dataSnapshot.getKey());
                                if(count < eventNetworkingArrayList.size()) {
                                    if(eventNetworkingArrayList.get(count) != null) {
                                        user.setEventNetworking(eventNetworkingArrayList.get(count));
                                    }
                                }
                                userList.add(user);
                                int prevCount = count + 1;
                                if(prevCount < eventNetworkingArrayList.size()){
                                    callUserDetailsListener(prevCount);
                                }else{
                                    getUserKeywords(0);
                                }
                            }
                        }else{
                            int prevCount = count + 1;
                            if(prevCount < eventNetworkingArrayList.size()){
                                callUserDetailsListener(prevCount);
                            }else{
                                getUserKeywords(0);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Listener","DB Error Details: "+databaseError.getDetails());
                        Log.e("User Listener","DB Error Message: "+databaseError.getMessage());
                        int prevCount = count + 1;
                        if(prevCount < eventNetworkingArrayList.size()){
                            callUserDetailsListener(prevCount);
                        }else{
                            // After a cancelled last read, users already found still go on to
                            // keywords; with none, the empty state is shown.
                            if(userList.size() > 0){
                                getUserKeywords(0);
                            }else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        emptyStateText.setVisibility(View.VISIBLE);
                                        recyclerViewUserList.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }catch (IndexOutOfBoundsException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads the keyword node of the user at index count, attaches the matching event keywords,
     * then moves to the next user; after the last one, the list is shown and pictures are fetched.
     * An empty or cancelled read skips that user without ending the chain.
     */
    private void getUserKeywords(final int count){
        try {
            // userList.get(count) throws on an empty list; the outer catch prints the error, no
            // read starts and nothing further happens.
            Query eventUserKeywordsQuery = DatabaseTablesHelper.getEventUserKeywords(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), userList.get(count).getUserKey());
            eventUserKeywordsQuery.keepSynced(true);
            eventUserKeywordsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        ArrayList<Keyword> chosenKeywords = new ArrayList<>();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            String keywordKey = ds.getKey();
                            if (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() > 0) {
                                for (Keyword keyword : ConferenceApplication.getInstance().getEvent().getEventKeywords()) {
                                    if (keyword.getKeywordId().equals(keywordKey)) {
                                        keyword.setChecked(true);
                                        chosenKeywords.add(keyword);
                                        break;
                                    }
                                }
                            }
                        }
                        try {
                            if(count < userList.size()) {
                                if (userList.get(count) != null) {
                                    userList.get(count).setChosenKeywords(chosenKeywords);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if((count + 1) < userList.size()){
                            getUserKeywords((count + 1));
                        }else {
                            Log.e(TAG,"Setup Recycler");
                            showUserList();
                            getUserProfilePicture(0);
                        }
                    }else{
                        Log.e(TAG,"Setup Recycler");
                        if((count + 1) < userList.size()){
                            getUserKeywords((count + 1));
                        }else {
                            showUserList();
                            getUserProfilePicture(0);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Keywords",databaseError.getMessage());
                    Log.e("Keywords",databaseError.getDetails());
                    if((count + 1) < userList.size()){
                        getUserKeywords((count + 1));
                    }else {
                        Log.e(TAG,"Setup Recycler");
                        showUserList();
                        getUserProfilePicture(0);
                    }
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Fetches profile image download URLs one user at a time, in the current userList order. A
     * failure leaves that user's image unset and moves on. After the last user, the list is shown
     * again so the adapter picks up the URLs. With count past the end, nothing is read.
     */
    private void getUserProfilePicture(final int count){
        if(count < userList.size()) {
            try {
                // Each user's image is looked up by user key through the storage reference that
                // StorageHelper builds.
                StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), userList.get(count).getUserKey())
                        .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        if (uri != null) {
                            if(count < userList.size()) {
                                if(userList.get(count) != null) {
                                    userList.get(count).setImageUrl(uri);
                                }
                            }
                        }
                        if ((count + 1) < userList.size()) {
                            getUserProfilePicture((count + 1));
                        } else {
                            showUserList();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if ((count + 1) < userList.size()) {
                            getUserProfilePicture((count + 1));
                        } else {
                            showUserList();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a new adapter over userList on every call, with a vertical linear layout and a white
     * index bar whose letters use the alphabet text color resource.
     */
    private void recyclerSetUp(){

        // Database callbacks can arrive after the fragment has left its activity; getContext and
        // getResources need it attached, so setup is skipped in that case.
        if(isAdded() && !isDetached()) {
            networkingUserAdapter = new NetworkingUsersAdapter(getContext(), userList);
            recyclerViewUserList.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewUserList.setAdapter(networkingUserAdapter);
            recyclerViewUserList.setIndexTextSize(10);
            // Resources.getColor(int, Theme) exists from API 23; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                if(isAdded() && !isDetached()){
                    // toHexString of the packed ARGB int includes the alpha digits, so an opaque
                    // 0xFF333333 becomes "#ff333333".
                    String color = "#" + Integer.toHexString(getResources().getColor(R.color.alphabet_text_color, null));
                    recyclerViewUserList.setIndexBarTextColor(color);
                    recyclerViewUserList.setIndexBarColor("#ffffff");
                }
            } else {
                if(isAdded() && !isDetached()){
                    String color = "#" + Integer.toHexString(getResources().getColor(R.color.alphabet_text_color));
                    recyclerViewUserList.setIndexBarTextColor(color);
                    recyclerViewUserList.setIndexBarColor("#ffffff");
                }
            }
        }
    }

    //The Collections sort is used to sort the names of the user in alphabetical order
    private void sortAlphabetically() {
        try {
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User first, User second) {
                    if (first != null && second != null) {
                        if (first.getFirstName() != null && second.getFirstName() != null) {
                            // String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
                            // Null users and null first names sort after the rest.
                            return (first.getFirstName().compareTo(second.getFirstName()));
                        }
                        // Worked example: first has a null name and second does not, so 1 - 0 = 1
                        // and first goes after; when both names are null the result is 0.
                        return (first.getFirstName() == null ? 1 : 0) - (second.getFirstName() == null ? 1 : 0);
                    } else {
                        return (first == null ? 1 : 0) - (second == null ? 1 : 0);
                    }
                }
        });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        // Configuration changes such as rotation keep the cache; any other stop deletes every file
        // and folder under the activity's cache directory.
        if(!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }
    }

    /**
     * Deletes depth first: a directory's files and subdirectories go before the directory itself,
     * since File.delete fails on a nonempty directory. It returns whether the given file itself
     * was deleted. Called on the cache directory, that includes the directory, and a child that
     * fails to delete leaves its parent in place.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        return file.delete();
    }
}
