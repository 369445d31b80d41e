/*
 * Shows the answer options of one poll. Each row holds two layouts: a tappable option layout and a
 * result layout with the option's share of votes. On each bind, the isAnswered flag picks which of
 * the two is visible. Taps are passed to a PollAnswerListener, which is a fragment or a row holder
 * depending on the constructor used. Percentages divide each answer's count by the shared
 * totalAnswerCount. After changing the flag or the total, the caller must rebind with setData or a
 * notify call for the change to show.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.models.polls.PollAnswers;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class PollAnswersRecyclerAdapter extends RecyclerView.Adapter
        <PollAnswersRecyclerAdapter.PollAnswersViewHolder> {

    private static final String TAG = "PollAnswersRecyclerAdapter";

    private Context mContext;
    private List<PollAnswers> data;
    private PollAnswerListener pollAnswerListener;
    /**
     * Boxed, and it is unboxed in every bind, so it must not be null.
     */
    private Boolean isAnswered = false;
    /**
     * The denominator for every row's percentage; it is unboxed in getPercentage, so it must not
     * be null.
     */
    private Long totalAnswerCount = 0l;

    /**
     * The fragment must implement this class's PollAnswerListener, or the cast throws
     * ClassCastException.
     */
    public PollAnswersRecyclerAdapter(Context mContext, Long totalAnswers, Boolean isAnswered, Fragment fragment) {
        this.mContext = mContext;
        this.data = new ArrayList<>();
        this.pollAnswerListener = (PollAnswerListener) fragment;

        this.totalAnswerCount = totalAnswers;
        this.isAnswered = isAnswered;
    }

    /**
     * This constructor is used when a row of an outer list handles the taps; the holder must
     * implement PollAnswerListener.
     */
    public PollAnswersRecyclerAdapter(Context mContext, Long totalAnswers, Boolean isAnswered, RecyclerView.ViewHolder viewHolder) {
        this.mContext = mContext;
        this.data = new ArrayList<>();
        this.pollAnswerListener = (PollAnswerListener) viewHolder;

        this.totalAnswerCount = totalAnswers;
        this.isAnswered = isAnswered;
    }

    public Long getTotalAnswerCount() {
        return totalAnswerCount;
    }

    /**
     * No notify is sent; the new total shows only on the next bind.
     */
    public void setTotalAnswerCount(Long totalAnswerCount) {
        this.totalAnswerCount = totalAnswerCount;
    }

    public Boolean getAnswered() {
        return isAnswered;
    }

    /**
     * No notify is sent; the layout switch appears only after a rebind.
     */
    public void setAnswered(Boolean answered) {
        this.isAnswered = answered;
    }

    /**
     * The caller's list is copied, and the notify runs on the UI thread through the Activity that
     * mContext must be.
     */
    public void setData(List<PollAnswers> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * This notifies directly, so it must run on the main thread.
     */
    public void addData(List<PollAnswers> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(PollAnswers pollAnswers) {
        this.data.add(pollAnswers);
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
     * The position must be between 0 and size - 1, or List.remove throws.
     */
    public void removeData(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    public List<PollAnswers> getData() {
        return data;
    }

    @Override
    public PollAnswersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poll_answers, parent, false);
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

    class PollAnswersViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutPollAnswers;
        TextView textViewPollIndicator;
        TextView textViewPollAnswer;

        LinearLayout layoutPollResult;
        TextView textViewPollIndicatorAnswered;
        TextView textViewPollAnswerResult;
        TextView textViewPollAnswerAnswered;

        PollAnswersViewHolder(View itemView) {
            super(itemView);
            layoutPollAnswers = (LinearLayout) itemView.findViewById(R.id.layout_poll_answer);
            textViewPollIndicator = (TextView) itemView.findViewById(R.id.textview_poll_indicator);
            textViewPollAnswer = (TextView) itemView.findViewById(R.id.textview_poll_answer);

            layoutPollResult = (LinearLayout) itemView.findViewById(R.id.layout_poll_answer_result);
            textViewPollIndicatorAnswered = (TextView) itemView.findViewById(R.id.textview_poll_indicator_answered);
            textViewPollAnswerResult = (TextView) itemView.findViewById(R.id.textview_poll_answer_result);
            textViewPollAnswerAnswered = (TextView) itemView.findViewById(R.id.textview_poll_answer_value);
        }

        void bindViewHolderItems(PollAnswers pollAnswers) {

            // The answer is read from the list at the click-time position rather than from the
            // bound parameter.
            layoutPollAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pollAnswerListener.onAnswerSelected(getData().get(getAdapterPosition()));
                }
            });

            // Letters for the first 26 answers, numbers after that
            if (getAdapterPosition() < 26) {
                // Position 0 shows alphabet[0] followed by a dot. From position 26 on, the number
                // is position + 1, so the 27th answer shows "27.".
                textViewPollIndicator.setText(ConstantsHelper.alphabet[getAdapterPosition()] + ".");
                textViewPollIndicatorAnswered.setText(ConstantsHelper.alphabet[getAdapterPosition()] + ".");
            } else {
                textViewPollIndicator.setText((getAdapterPosition() + 1) + ".");
                textViewPollIndicatorAnswered.setText((getAdapterPosition() + 1) + ".");
            }
            textViewPollAnswer.setText(pollAnswers.getPollAnswerValue());

            // Both layouts get the answer text, so whichever one is visible is complete.
            textViewPollAnswerAnswered.setText(pollAnswers.getPollAnswerValue());

            textViewPollAnswerResult.setText(getPercentage(pollAnswers.getPollTotalAnswers()));

            // Only one of the two layouts is visible at a time.
            if (isAnswered) {
                layoutPollAnswers.setVisibility(View.GONE);
                layoutPollResult.setVisibility(View.VISIBLE);
            } else {
                layoutPollResult.setVisibility(View.GONE);
                layoutPollAnswers.setVisibility(View.VISIBLE);
            }

            // Only the chosen answer's result texts and indicator get the theme color.
            if (pollAnswers.getChosenAnswer())
            {
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext), textViewPollAnswerAnswered);
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext), textViewPollAnswerResult);
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext), textViewPollIndicatorAnswered);

            }
        }

        /**
         * Rounds the percentage with "%.0f" under the default locale. For example, 3 of 8 gives
         * 37.5, which formats as "38%", and 0 of 8 gives "0%".
         */
        private String getPercentage(Long totalAnswer) {
            float value = (float) totalAnswer;
            float total = (float) totalAnswerCount;
            float percentage = 100 * value / total;

            // A zero total or a count above the total shows 0%
            if (Float.isInfinite(percentage) || Float.isNaN(percentage) || value > total) {
                Log.d(TAG, "Computing from total answer of: " + totalAnswer);
                percentage = 0;
            }

            return String.format("%.0f%%", percentage);
        }

    }

    /**
     * onAnswerSelected receives the tapped PollAnswers object from the data list.
     */
    public interface PollAnswerListener {
        void onAnswerSelected(PollAnswers answer);
    }

}
