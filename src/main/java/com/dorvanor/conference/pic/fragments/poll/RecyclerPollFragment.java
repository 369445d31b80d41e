/*
 * Shows the current event's polls as a list that can be refreshed by swiping down. Each load
 * starts from onStart, from a pull-to-refresh, or from the adapter's pollAnswered callback. A load
 * first reads every poll under the event once, ordered by key, into pollObjectList. If a user is
 * signed in, it then reads that user's answers and marks the matching polls and options as
 * answered and chosen. It finishes by giving the list to a new PolRecyclerAdapter. The
 * isGettingPolls flag keeps a second poll read from starting while one is still running.
 */
package com.dorvanor.conference.pic.fragments.poll;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.PolRecyclerAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.models.polls.PollAnswers;
import com.dorvanor.conference.pic.models.polls.PollObject;
import com.dorvanor.conference.pic.models.polls.UserPollTally;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecyclerPollFragment extends ThemedFragment implements PolRecyclerAdapter.PollAnswerListener {
    private static final String TAG = RecyclerPollFragment.class.getSimpleName();

    private Menu menu;
    private FragmentActivity fragmentActivity;
    private SwipeRefreshLayout swipeRefreshLayout;

    private DatabaseReference pollDatabaseReference;
    private DatabaseReference userPollAnswerReference;
    private PolRecyclerAdapter recyclerAdapter;
    private RecyclerView recyclerView;
    private TextView textViewState;
    private ProgressBar progressBar;
    private List<PollObject> pollObjectList;
    private int currentPos = 0;
    /**
     * Set to true just after a poll read is started and set back to false in that read's
     * callbacks; while it is true, startPollQuestions only stops the swipe spinner.
     */
    private boolean isGettingPolls = false;

    public static RecyclerPollFragment newInstance() {
        return new RecyclerPollFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_poll, container, false);
        fragmentActivity = getActivity();
        pollObjectList = new ArrayList<>();

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Poll", false);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout_polls);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        textViewState = (TextView)view.findViewById(R.id.textview_state_text);


        // Both references are resolved once here. If there is no application instance or no event,
        // pollDatabaseReference stays null and no load ever runs.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            pollDatabaseReference = DatabaseTablesHelper.getEventPollReference(FirebaseDatabase.getInstance().getReference(), ConferenceApplication.getInstance().getEvent().getEventId());

            // With no Firebase user, userPollAnswerReference stays null, so polls are listed
            // without any answered marks.
            if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                userPollAnswerReference = DatabaseTablesHelper.getUserPollAnswers(FirebaseDatabase.getInstance().getReference(), ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
            }
        }



        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turning the swipe spinner on before loading also makes getAllPollQuestions skip
                // the centre progress bar, so only one spinner shows.
                swipeRefreshLayout.setRefreshing(true);
                startPollQuestions();

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads every time the fragment starts, so answers given elsewhere appear when the user
        // comes back to the list.
        startPollQuestions();
    }

    public void startPollQuestions() {
        // The list is cleared first because the read callback only appends; reusing it would
        // repeat every poll.
        if (pollDatabaseReference != null && !isGettingPolls) {
            pollObjectList.clear();
            getAllPollQuestions();
            isGettingPolls = true;
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void getAllPollQuestions() {

        // The centre progress bar is shown only for loads that were not started by swiping.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // keepSynced keeps the local copy of this node up to date, so the single-value read can be
        // answered from fresh cached data.
        pollDatabaseReference.keepSynced(true);
        pollDatabaseReference.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing or empty polls node ends the load with the "No Polls Found" message
                // and shows no list.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                    for (DataSnapshot pollSnapshot : dataSnapshot.getChildren()) {

                        pollObjectList.add(new PollObject(pollSnapshot));
                    }

                    if (pollObjectList.size() > 0) {
                        getAllUserAnsweredPolls();
                    } else {
                        textViewState.setText("No Polls Found");
                        textViewState.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }


                } else {
                    textViewState.setText("No Polls Found");
                    textViewState.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                // These resets run on both the data and empty paths, right after the poll read.
                // The answers read started above may still be running at this point.
                isGettingPolls = false;
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error Occurred ", databaseError.toException());
                progressBar.setVisibility(View.GONE);
                isGettingPolls = false;
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }
        });
    }

    private void getAllUserAnsweredPolls() {
        if (userPollAnswerReference == null) { //No signed-in user, so there are no answers to look up.
            textViewState.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            setupRecyclerView();
            return;
        }
        userPollAnswerReference.keepSynced(true);
        userPollAnswerReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    for (DataSnapshot userPollSnapShot : dataSnapshot.getChildren()) {

                        // A user answer node's key is a poll key. The break stops at the first
                        // poll whose key matches. For example, a child "p2" holding {"a3": true}
                        // marks poll p2 as answered and its option a3 as chosen.
                        for (final PollObject poll : pollObjectList) {

                            if (poll.getPollObjectKey().equals(userPollSnapShot.getKey())) {

                                poll.setPollAnswered(true);
                                poll.setUserPollTallyList(new UserPollTally(userPollSnapShot));

                                // Every key stored under the user's answer node is an answer key;
                                // each one is matched against the poll's options and marks the
                                // first option with the same key.
                                for(Map.Entry<String, Boolean> pollTally : poll.getUserPollTallyList().getPollAnswersMap().entrySet()) {

                                    for(PollAnswers poAns : poll.getPollAnswersList()){

                                        if(pollTally.getKey().equals(poAns.getPollAnswerKey())){
                                            poAns.setChosenAnswer(true);
                                            break;
                                        }
                                    }

                                }
                                break;
                            }
                        }
                    }

                    textViewState.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    setupRecyclerView();

                } else { //There is no record of any user responses, still we set up the recyclerview..
                    textViewState.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    setupRecyclerView();
                }

            }

            // If the answers cannot be read, the polls are still shown, just without any answered
            // marks.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                setupRecyclerView();
                textViewState.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    private void setupRecyclerView() {
        // The read callbacks can arrive after the fragment has been detached, so the adapter is
        // built only while it is added. A new adapter is created on every load.
        if (!isAdded()) {
            return;
        }
        recyclerAdapter = new PolRecyclerAdapter(fragmentActivity, this);
        recyclerAdapter.setData(pollObjectList);
        recyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity));
        recyclerView.setAdapter(recyclerAdapter);
    }


    /**
     * Reloads the whole list after an answer, so the answered flags and chosen marks are read
     * again from the database.
     */
    @Override
    public void pollAnswered() {
        startPollQuestions();
    }
}
