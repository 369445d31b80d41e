/*
 * Shows a single poll question and its answer options, with a header like "POLL QUESTION 2 OF 5"
 * built from the arguments. The arguments are read in onCreate, the views and adapter are built in
 * onCreateView, and the question and options are bound in onStart. Choosing an option writes a
 * one-entry map, keyed by the chosen option's key, under the event, user and poll key. When that
 * write succeeds, the local counts are adjusted to match the new choice. A change-vote button is
 * shown when the poll is answered and editable; pressing it puts the options back into the
 * selectable state.
 */
package com.dorvanor.conference.pic.fragments.poll;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.adapters.recycleradapters.PollAnswersRecyclerAdapter;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.polls.PollAnswers;
import com.dorvanor.conference.pic.models.polls.PollObject;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.views.CustomLinearLayoutManager;

import java.util.HashMap;

public class SpecificPollFragment extends ThemedFragment implements PollAnswersRecyclerAdapter.PollAnswerListener{

    private int totalQuestionsCount;
    private int currentPollCount;

    private FragmentActivity fragmentActivity;

    private PollObject pollObject;
    private PollAnswersRecyclerAdapter recyclerAdapter;
    private PollAnswerListener pollAnswerListener;

    private TextView textViewPollHeader;
    private TextView textViewPollQuestion;
    private RecyclerView recyclerViewPollOptions;
    private ProgressBar progressBar;
    private Button changeVoteButton;

    /**
     * The poll is sent as a Parcelable. Both counts are stored as given and shown unchanged in the
     * header.
     */
    public static SpecificPollFragment newInstance(PollObject poll, int totalPollCount, int currentPosition){
        SpecificPollFragment pollFragment = new SpecificPollFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("poll_object", poll);
        bundle.putInt("total_questions_count", totalPollCount);
        bundle.putInt("current_poll_count", currentPosition);
        pollFragment.setArguments(bundle);
        return pollFragment;
    }

    public SpecificPollFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is kept here and used later as the adapter context and for toasts.
        fragmentActivity = getActivity();

        // The arguments from newInstance are needed, because pollObject is used without a null
        // check in onCreateView and setUpFragment.
        if(getArguments() != null){
            pollObject = getArguments().getParcelable("poll_object");
            totalQuestionsCount = getArguments().getInt("total_questions_count", 0);
            currentPollCount = getArguments().getInt("current_poll_count", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_specific_poll, container, false);

        changeVoteButton = (Button)rootView.findViewById(R.id.button_change_vote);
        textViewPollHeader = (TextView)rootView.findViewById(R.id.textview_poll_question_header);
        textViewPollQuestion = (TextView)rootView.findViewById(R.id.textview_poll_question);
        recyclerViewPollOptions = (RecyclerView)rootView.findViewById(R.id.recycler_view_poll);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);

        //List of polls and answers...
        recyclerViewPollOptions.setLayoutManager(new CustomLinearLayoutManager(fragmentActivity));
        // The adapter gets the poll's total answers and answered flag once, here; its option list
        // is supplied later in setUpFragment.
        recyclerAdapter = new PollAnswersRecyclerAdapter(fragmentActivity, pollObject.getPollTotalAnswers(), pollObject.getPollAnswered(), this);
        changeVoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is written to the database here. The adapter is only switched back to
                // unanswered so a new option can be picked, and that pick goes through
                // onAnswerSelected.
                changeVoteButton.setVisibility(View.GONE);
                recyclerAdapter.setAnswered(false);
                recyclerAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        setUpFragment();
    }

    @Override
    public void onAnswerSelected(PollAnswers poAnswer) {
        // The options are hidden during the write so no second choice can be made before it
        // completes.
        progressBar.setVisibility(View.VISIBLE);
        recyclerViewPollOptions.setVisibility(View.GONE);
        voteOnPoll(poAnswer);
    }

    private void voteOnPoll(final PollAnswers pollAnswers){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("event-participant-poll-answers")
                .child(ConferenceApplication.getInstance().getEvent().getEventId())
                .child(ConferenceApplication.getInstance().getCurrentUser().getUserKey())
                .child(pollObject.getPollObjectKey());

        HashMap<String, Boolean> mappedAnswer  = new HashMap<>();
        // setValue replaces the whole poll node with this single entry, so any earlier choice by
        // the user is removed, not kept beside the new one.
        mappedAnswer.put(pollAnswers.getPollAnswerKey(), true);
        databaseReference.setValue(mappedAnswer).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                progressBar.setVisibility(View.GONE);

                if(task.isSuccessful()){

                    // Only a user's first vote on this poll raises the poll total; changing a vote
                    // leaves it as it is.
                    if(!pollObject.getPollAnswered()){
                        pollObject.setPollAnswered(true);
                        pollObject.setPollTotalAnswers(pollObject.getPollTotalAnswers() + 1);
                    }

                    //We loop through the answers and check the id selected and current id.
                    //The item is a reference to a particular item in the arraylist...

                    for(PollAnswers item : pollObject.getPollAnswersList()){

                        if(item.getPollAnswerKey().equals(pollAnswers.getPollAnswerKey())){ //ID found

                            if(!item.getChosenAnswer()){ //If user has not chosen this particular option.

                                Log.e("TAG", "Goes here?");
                                item.setPollTotalAnswers(item.getPollTotalAnswers() + 1);  //We track the total number of election on this option.
                            }

                            Log.e("TAG", "Poll Answer Chosen Total Answers: " + item.getPollTotalAnswers());
                            item.setChosenAnswer(true);
                        }else{//Current item in the loop doesn't match the choice so we set it to false;

                            if(item.getChosenAnswer()){
                                item.setPollTotalAnswers(item.getPollTotalAnswers() - 1);
                            }

                            Log.e("TAG", "Poll Answer NOT Chosen Total Answers: " + item.getPollTotalAnswers());

                            item.setChosenAnswer(false);
                        }
                    }

                    pollObject.setPollAnswered(true);
                    // The adapter is switched to its answered state and given the updated counts,
                    // and the options are shown again.
                    recyclerAdapter.setAnswered(true);
                    recyclerAdapter.setData(pollObject.getPollAnswersList());
                    recyclerViewPollOptions.setVisibility(View.VISIBLE);

                    // The button appears only when the poll allows the answer to be changed.
                    if(pollObject.getPollAnswered() && pollObject.getAnswerEditable()){
                        changeVoteButton.setVisibility(View.VISIBLE);
                    }else{
                        changeVoteButton.setVisibility(View.GONE);
                    }

                }else{
                    // When the write fails, no local counts or flags are changed; the options are
                    // simply shown again.
                    ToastUtil.makeToast(fragmentActivity, "Error on voting");
                    Log.e("TAG", "Error on voting", task.getException());
                    recyclerViewPollOptions.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setUpFragment(){
        //If the question can still be edited, we initialize the button to start editting it.
        if(pollObject.getPollAnswered() && pollObject.getAnswerEditable()){
            changeVoteButton.setVisibility(View.VISIBLE);
        }else{
            changeVoteButton.setVisibility(View.GONE);
        }

        // currentPollCount is shown exactly as it was passed in, so its numbering is set by the
        // caller.
        textViewPollHeader.setText("POLL QUESTION " + currentPollCount + " OF " + totalQuestionsCount);
        textViewPollQuestion.setText(pollObject.getPollObjectQuestion());

        //Update the Recycler view with the data set.
        recyclerAdapter.setData(pollObject.getPollAnswersList());
        recyclerViewPollOptions.setAdapter(recyclerAdapter);
    }

    /**
     * Callback that receives the option the user chose, with the same
     * onAnswerSelected(PollAnswers) method this fragment implements for its adapter.
     */
    public interface PollAnswerListener{
        void onAnswerSelected(PollAnswers poAnswer);
    }
}
