/*
 * Lists polls in a RecyclerView, and each row nests a PollAnswersRecyclerAdapter that shows that
 * poll's options. Each row's holder registers itself as the nested adapter's listener. When an
 * option is tapped, the holder hides the options and shows a progress bar, then writes the vote to
 * Firebase Realtime Database. On completion it updates the poll's local counts and chosen flags
 * and pushes them back into the nested adapter. Holders read the adapter's shared data list to
 * find their poll and the total number of polls.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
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
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.polls.PollAnswers;
import com.dorvanor.conference.pic.models.polls.PollObject;
import com.dorvanor.conference.pic.views.CustomLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolRecyclerAdapter extends RecyclerView.Adapter<PolRecyclerAdapter.PollAnswersViewHolder> {

    private static final String TAG = "PolRecyclerAdapter";

    private Context mContext;
    private List<PollObject> data;
    private PollAnswerListener pollAnswerListener;

    /**
     * The fragment is cast to PollAnswerListener here, so a fragment that does not implement it
     * fails with ClassCastException at construction.
     */
    public PolRecyclerAdapter(Context mContext, Fragment fragment) {
        this.mContext = mContext;
        this.data = new ArrayList<>();
        this.pollAnswerListener = (PollAnswerListener) fragment;
    }

    /**
     * The caller's list is copied, so later changes to it do not reach the adapter. The notify is
     * posted with runOnUiThread, so mContext must be an Activity and this may be called from a
     * non-UI thread.
     */
    public void setData(List<PollObject> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike setData and clearData, this notifies directly, so it must be called on the main
     * thread.
     */
    public void addData(List<PollObject> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(PollObject pollObject) {
        this.data.add(pollObject);
        notifyDataSetChanged();
    }

    public void clearData() {
        this.data.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The position must be between 0 and size - 1, or List.remove throws
     * IndexOutOfBoundsException.
     */
    public void removeData(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list, not a copy; holders use it for the poll count and to look up their
     * poll on a tap.
     */
    public List<PollObject> getData() {
        return data;
    }

    @Override
    public PollAnswersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_specific_poll, parent, false);
        return new PollAnswersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PollAnswersViewHolder holder, final int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Acts as the listener for its own nested options adapter, so a tap on an option comes back to
     * the row that owns it.
     */
    class PollAnswersViewHolder extends RecyclerView.ViewHolder
            implements PollAnswersRecyclerAdapter.PollAnswerListener {

        private TextView textViewPollHeader, textViewPollQuestion;
        private RecyclerView recyclerViewPollOptions;
        private ProgressBar progressBar;
        private Button changeVoteButton;

        /**
         * Rebuilt on every bind, so a recycled holder never keeps the previous poll's options or
         * answered state.
         */
        private PollAnswersRecyclerAdapter recyclerAdapter;
        private int currentPollCount;
        private int totalQuestionsCount;

        PollAnswersViewHolder(View itemView) {
            super(itemView);

            changeVoteButton = (Button) itemView.findViewById(R.id.button_change_vote);
            textViewPollHeader = (TextView) itemView.findViewById(R.id.textview_poll_question_header);
            textViewPollQuestion = (TextView) itemView.findViewById(R.id.textview_poll_question);
            recyclerViewPollOptions = (RecyclerView) itemView.findViewById(R.id.recycler_view_poll);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);

        }

        void bindViewHolderItems(PollObject poll) {

            // Derived from position, so for example position 2 in a list of 5 polls gives the
            // header "POLL QUESTION 3 OF 5".
            currentPollCount = getAdapterPosition() + 1;
            totalQuestionsCount = getData().size();

            recyclerAdapter = null;
            // The nested adapter starts in result or option mode from the poll's answered flag.
            // Its percentages use the poll's total answers as the denominator.
            recyclerAdapter = new PollAnswersRecyclerAdapter(mContext, poll.getPollTotalAnswers(), poll.getPollAnswered(), this);
            recyclerAdapter.setData(poll.getPollAnswersList());
            recyclerViewPollOptions.setLayoutManager(new CustomLinearLayoutManager(mContext));
            recyclerViewPollOptions.setAdapter(recyclerAdapter);

            textViewPollHeader.setText("POLL QUESTION " + currentPollCount + " OF " + totalQuestionsCount);
            textViewPollQuestion.setText(poll.getPollObjectQuestion());

            // The change-vote button is offered only once the poll is answered and the poll allows
            // editing.
            if (poll.getPollAnswered() && poll.getAnswerEditable()) {
                changeVoteButton.setVisibility(View.VISIBLE);
            } else {
                changeVoteButton.setVisibility(View.GONE);
            }

            // Only flips the nested adapter back to option mode locally; nothing is written until
            // a new option is tapped through onAnswerSelected.
            changeVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeVoteButton.setVisibility(View.GONE);
                    recyclerAdapter.setAnswered(false);
                    recyclerAdapter.notifyDataSetChanged();
                }
            });

        }

        @Override
        public void onAnswerSelected(PollAnswers answer) {
            // Hiding the options while the write is pending prevents a second tap from starting
            // another vote.
            progressBar.setVisibility(View.VISIBLE);
            recyclerViewPollOptions.setVisibility(View.GONE);

            // The poll is looked up by the current adapter position, so the position must be a
            // valid index into the data list at tap time.
            PollObject poll = getData().get(getAdapterPosition());

            voteOnPoll(answer, poll);
        }

        private void voteOnPoll(final PollAnswers pollAnswers,
                                final PollObject pollObject) {

            // The vote is stored per event, then per user, then per poll, so each user has one
            // node per poll.
            DatabaseReference answersRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("event-participant-poll-answers")
                    .child(ConferenceApplication.getInstance().getEvent().getEventId())
                    .child(ConferenceApplication.getInstance().getCurrentUser().getUserKey())
                    .child(pollObject.getPollObjectKey());

            // The node is written with setValue and only the chosen key, which replaces any
            // earlier answer key. Changing a vote therefore overwrites the old one instead of
            // adding to it.
            Map<String, Object> answerMap = new HashMap<>();
            answerMap.put(pollAnswers.getPollAnswerKey(), true);

            answersRef.setValue(answerMap)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The progress bar is hidden on both success and failure.
                            progressBar.setVisibility(View.GONE);
                            if (task.isSuccessful()) {
                                // The poll total grows only on the user's first vote; a changed
                                // vote moves a count between answers without changing the total.
                                if (!pollObject.getPollAnswered()) {
                                    pollObject.setPollAnswered(true);
                                    pollObject.setPollTotalAnswers(pollObject.getPollTotalAnswers() + 1);
                                }
                                // For example, with A at 3 (chosen) and B at 1, voting B gives A 2
                                // (not chosen) and B 2 (chosen), and the total stays at 4. Voting
                                // A again leaves every count unchanged.
                                for (PollAnswers answers : pollObject.getPollAnswersList()) {
                                    if (answers.getPollAnswerKey().equals(pollAnswers.getPollAnswerKey())) {
                                        if (!answers.getChosenAnswer()) {
                                            answers.setPollTotalAnswers(answers.getPollTotalAnswers() + 1);
                                        }
                                        answers.setChosenAnswer(true);
                                    } else {
                                        if (answers.getChosenAnswer()) {
                                            answers.setPollTotalAnswers(answers.getPollTotalAnswers() - 1);
                                        }
                                        answers.setChosenAnswer(false);
                                    }
                                }
                                pollObject.setPollAnswered(true);
                                // Switching to result mode and resetting the data and total makes
                                // the rebind show the new percentages. Those percentages are
                                // computed at bind time from the nested adapter's total.
                                recyclerAdapter.setAnswered(true);
                                recyclerAdapter.setData(pollObject.getPollAnswersList());
                                recyclerAdapter.setTotalAnswerCount(pollObject.getPollTotalAnswers());

                                recyclerViewPollOptions.setVisibility(View.VISIBLE);
                                // This uses the same visibility rule as bindViewHolderItems, so
                                // editable polls get the button back after a vote.
                                if (pollObject.getPollAnswered() && pollObject.getAnswerEditable()) {
                                    changeVoteButton.setVisibility(View.VISIBLE);
                                } else {
                                    changeVoteButton.setVisibility(View.GONE);
                                }
                            } else {
                                // On failure the local counts are untouched and the options
                                // reappear, so the user can simply tap again.
                                recyclerViewPollOptions.setVisibility(View.VISIBLE);
                                ToastUtil.makeToast(mContext, "Error on voting");
                                Log.e("TAG", "Error on voting", task.getException());
                            }
                        }
                    });
        }

    }

    /**
     * The fragment passed to the constructor must implement this.
     */
    public interface PollAnswerListener {
        void pollAnswered();
    }

}
