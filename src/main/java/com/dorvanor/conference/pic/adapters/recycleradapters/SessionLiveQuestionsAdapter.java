/*
 * Lists the questions asked during a live session. Each row shows the author, the question text,
 * the time since it was asked, and a like toggle with its count. The adapter keeps its own list.
 * setData copies the caller's list, while the other mutators edit the list in place. setData,
 * clearData and positional changeData post their refresh through the context cast to an Activity,
 * so the context must be an Activity. Like clicks reach the listener only when the parent
 * SessionDetailsFragment reports that the user is participating; otherwise a toast is shown.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventSessionQuestion;
import com.dorvanor.conference.pic.themed.ThemedViewHolder;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class SessionLiveQuestionsAdapter extends RecyclerView.Adapter<SessionLiveQuestionsAdapter.SessionLiveQuestionsViewHolder> {

    private Context mContext;
    /**
     * Stays null when the constructor's parent fragment is not a SessionDetailsFragment.
     */
    private SessionDetailsFragment sessionDetailsFragment;

    private OnQuestionInteractionCallbacks listener;

    private DatabaseReference eventLikesDatabaseReference;

    private List<EventSessionQuestion> data;

    /**
     * Passed to each ThemedViewHolder so rows are styled by the same theme helper.
     */
    private final ThemeUtil mThemeUtil;

    private static final String TAG = "SessionLiveQuestionsAdapter";

    class SessionLiveQuestionsViewHolder extends ThemedViewHolder{

        private TextView questionText;
        private TextView askerNameText;
        private TextView elapsedTimeText;
        private TextView likeCountText;
        private ImageButton likeImageButton;

        SessionLiveQuestionsViewHolder(View itemView) {
            // The theme helper must be set by the constructor before any holder is created,
            // because it is passed to the base holder here.
            super(itemView, mThemeUtil);

            askerNameText = (TextView) itemView.findViewById(R.id.text_question_asker);
            questionText = (TextView) itemView.findViewById(R.id.text_question);
            elapsedTimeText = (TextView) itemView.findViewById(R.id.text_question_elapsed_time);
            likeImageButton = (ImageButton) itemView.findViewById(R.id.image_button_question_like);
            likeCountText = (TextView) itemView.findViewById(R.id.text_question_like_count);
        }

        void bindViewHolderItems(final EventSessionQuestion eventSessionQuestion) {

                // The author must be non-null, and a null first or last name is shown as the text
                // "null".
                askerNameText.setText(eventSessionQuestion.getAuthor().getFirstName() + " " + eventSessionQuestion.getAuthor().getLastName());
                questionText.setText(eventSessionQuestion.getQuestion());

                // Show the time elapsed since the question was created
                elapsedTimeText.setText(DateFormatUtil.timeSinceSeconds(eventSessionQuestion.getCreatedAtTimestamp().longValue()));

                // After binding, the click handler reads this selected state, not isLiked, to
                // decide between like and unlike, so repeated clicks keep alternating.
                likeImageButton.setSelected(eventSessionQuestion.isLiked());

                likeCountText.setText(String.valueOf(eventSessionQuestion.getTotalLikes()));

                // The button is disabled while the click is handled. For participants the selected
                // state flips and the count shown is the stored total adjusted for the difference
                // from the stored liked state. For example, an unliked 5 shows 6 on like and 5
                // again on unlike, and a liked 5 shows 4 on unlike. The stored total is not changed
                // here, so the row keeps it until changeData replaces the question.
                likeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        view.setEnabled(false);

                        // This requires a SessionDetailsFragment parent, because the field is not
                        // set for any other parent.
                        if (sessionDetailsFragment.isUserParticipating) {

                            if (likeImageButton.isSelected()) {

                                listener.unlikeQuestion(eventSessionQuestion);

                                likeImageButton.setSelected(false);

                                int newQuestionCount = eventSessionQuestion.getTotalLikes() - (eventSessionQuestion.isLiked() ? 1 : 0);

                                // A stored total of 0 on a liked question gives -1, and the shown
                                // count is then left as it was.
                                if(newQuestionCount >= 0){
                                    likeCountText.setText(String.valueOf(newQuestionCount));
                                }

                            } else {

                                listener.likeQuestion(eventSessionQuestion);

                                likeImageButton.setSelected(true);

                                int newQuestionCount = eventSessionQuestion.getTotalLikes() + (eventSessionQuestion.isLiked() ? 0 : 1);
                                likeCountText.setText(String.valueOf(newQuestionCount));
                            }

                        } else {
                            try {
                                UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_prohibited_interaction_session));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The button is re-enabled before onClick returns on every branch,
                        // including the non-participant toast path.
                        view.setEnabled(true);
                    }
                });
            }
        }

    /**
     * The list starts empty, so getItemCount is 0 until data is set or added.
     */
    public SessionLiveQuestionsAdapter(Context context, Fragment parentFragment, OnQuestionInteractionCallbacks listener, ThemeUtil themeUtil) {
        mContext = context;

        data = new ArrayList<>();

        eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());

        // Only a SessionDetailsFragment parent is kept
        if (parentFragment instanceof SessionDetailsFragment) {
            sessionDetailsFragment = (SessionDetailsFragment) parentFragment;
        } else {
            Log.w(TAG, "Parent fragment's not an instance of sessionDetailsFragment");
        }

        this.listener = listener;

        mThemeUtil = themeUtil;
    }

    public void setData(List<EventSessionQuestion> newData) {
        // Copying keeps the adapter's list independent of later changes to the list passed in.
        data = new ArrayList<>(newData);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The refresh is posted to the UI thread, so setData can be called from other
                // threads as well, such as database callbacks.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Every entry with a matching question id is replaced and refreshed, since the loop has no
     * break. Each stored question's id must be non-null.
     */
    public void changeData(EventSessionQuestion eventSessionQuestion) {

        for (int i = 0; i < data.size(); i++) {

            if (data.get(i).getQuestionId().equals(eventSessionQuestion.getQuestionId())) {

                data.set(i, eventSessionQuestion);

                notifyItemChanged(i);
            }
        }
    }

    /**
     * Unlike setData, this refresh runs on the calling thread, so callers must already be on the
     * UI thread.
     */
    public void addData(List<EventSessionQuestion> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(EventSessionQuestion eventSessionQuestion) {
        data.add(eventSessionQuestion);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The position must be within the list, or ArrayList.set throws IndexOutOfBoundsException
     * before any refresh is posted.
     */
    public void changeData(EventSessionQuestion post, int position) {
        data.set(position, post);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int position) {
        data.remove(position);
        // A single-item removal lets the RecyclerView animate only that row, and the later
        // positions shift down by one.
        notifyItemRemoved(position);
    }

    /**
     * Only the first question with a matching id is removed, because the loop breaks after it.
     */
    public void removeData(EventSessionQuestion eventSessionQuestion) {

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getQuestionId().equals(eventSessionQuestion.getQuestionId())) {
                removeData(i);
                break;
            }
        }
    }

    /**
     * The adapter's own list is returned, so changes made through it alter the rows without any
     * refresh being sent.
     */
    public List<EventSessionQuestion> getData() {
        return data;
    }

    @Override
    public SessionLiveQuestionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_question, parent, false);

        SessionLiveQuestionsViewHolder feedViewHolder = new SessionLiveQuestionsViewHolder(view);

        return feedViewHolder;
    }

    @Override
    public void onBindViewHolder(SessionLiveQuestionsViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Both methods are called from the like button's click handler, before the row updates its
     * selected state and shown count.
     */
    public interface OnQuestionInteractionCallbacks {
        void likeQuestion(EventSessionQuestion eventSessionQuestion);
        void unlikeQuestion(EventSessionQuestion eventSessionQuestion);
    }
}
