/*
 * Shows event feedback questions sorted by category, one row per question, and writes the user's
 * answers straight back into the question objects. Each row holds either five rating buttons or a
 * free-text comment box, depending on the question type. The adapter keeps the sorted list, and
 * each view holder reads and writes the entry at its own adapter position: rating taps set the
 * rating and text edits set the comment. Binding restores the saved answer, shows a category
 * header only on the first row of each category run, and numbers questions from 1 within each
 * category using run-start positions shared by all holders. areAllQuestionsAnswered and
 * getEventFeedbackQuestions then expose the collected answers.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.EventFeedbackQuestion;
import com.dorvanor.conference.pic.themed.ThemedViewHolder;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Rows map one-to-one onto mQuestions. There are no separate header rows; the category header is a
 * view inside each question row that is shown or hidden.
 */
public class FeedbackQuestionAdapter extends RecyclerView.Adapter<FeedbackQuestionAdapter.FeedbackQuestionViewHolder> {
    private static final String TAG = FeedbackQuestionAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Sorted by category. The constructor keeps the caller's list itself, while setData stores a
     * copy. View holders index it by adapter position and change its elements in place.
     */
    private ArrayList<EventFeedbackQuestion> mQuestions;
    private final ThemeUtil mThemeUtil;
    /**
     * Adapter positions where a category run begins. Entries are added as rows are bound and are
     * cleared when the data is replaced, and contains checks keep out duplicates.
     */
    private ArrayList<Integer> mHeaderStartPositions;

    /**
     * The caller's list is sorted in place before it is kept, so the caller sees the new order
     * too.
     */
    public FeedbackQuestionAdapter(Context context, ArrayList<EventFeedbackQuestion> questions, ThemeUtil themeUtil) {
        mContext = context;
        sortData(questions);
        mQuestions = questions;
        mThemeUtil = themeUtil;
        mHeaderStartPositions = new ArrayList<>();
    }

    @Override
    public FeedbackQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View feedbackQuestionView = layoutInflater.inflate(R.layout.item_feedback_question, parent, false);

        return new FeedbackQuestionViewHolder(feedbackQuestionView);
    }

    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

    /**
     * The caller's list is sorted in place and then copied. Header starts are cleared because
     * positions recorded for the old list no longer describe the new one; notifyDataSetChanged
     * rebinds the rows, which records them again.
     */
    public void setData(List<EventFeedbackQuestion> data) {
        sortData(data);
        mQuestions = new ArrayList<>(data);
        mHeaderStartPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Orders by category, ignoring case. Collections.sort is stable, so questions of one category
     * keep their input order: [B1, A1, B2, A2] becomes [A1, A2, B1, B2]. Headers and numbering
     * depend on this, because they treat each category as one contiguous run of rows.
     */
    private void sortData(List<EventFeedbackQuestion> data) {
        Collections.sort(data, new Comparator<EventFeedbackQuestion>() {
            @Override
            public int compare(final EventFeedbackQuestion o1, final EventFeedbackQuestion o2) {
                return o1.getCategory().compareToIgnoreCase(o2.getCategory());
            }
        });
    }

    @Override
    public void onBindViewHolder(FeedbackQuestionViewHolder holder, int position) {
        // A position past the end of the list binds nothing. The holder itself reads its adapter
        // position rather than this argument.
        if (position < mQuestions.size()) {
            // Bind the view holder items normally.
            holder.bindViewHolderItems();
        }
    }

    /**
     * A null or empty list counts as not answered. A question whose type is "rating" in any case
     * needs a rating of 1 or more; every other type needs a comment with some non-whitespace text,
     * so a comment of "   " fails. The scan stops at the first unanswered question.
     */
    public boolean areAllQuestionsAnswered() {
        if (mQuestions == null || mQuestions.isEmpty()) {
            return false;
        }

        for (EventFeedbackQuestion question : mQuestions) {
            if (question.getType().equalsIgnoreCase("rating")) {
                if (question.getRating() == null || question.getRating() <= 0) {
                    // If rating is unanswered, automatically return false.
                    return false;
                }
            } else {
                if (question.getComment() == null || question.getComment().trim().isEmpty()) {
                    // If comment is unanswered, automatically return false.
                    return false;
                }
            }
        }

        // If this part has been reached, then the user has an answer for each
        // question.
        return true;
    }

    /**
     * Returns the live list rather than a copy, so callers see the answers as they are entered.
     */
    public ArrayList<EventFeedbackQuestion> getEventFeedbackQuestions() {
        return mQuestions;
    }

    /**
     * One holder class serves both question types; binding switches between the rating and comment
     * sections. The holder is the click listener of all five rating buttons.
     */
    class FeedbackQuestionViewHolder extends ThemedViewHolder implements View.OnClickListener {
        private TextView mQuestionCategoryHeaderText;
        private TextView mQuestionNumberText;
        private TextView mQuestionText;
        private LinearLayout mRatingLinearLayout;
        private LinearLayout mRatingOneButtonLinearLayout;
        private TextView mRatingOneText;
        private TextView mRatingOneLabel;
        private LinearLayout mRatingTwoButtonLinearLayout;
        private TextView mRatingTwoText;
        private TextView mRatingTwoLabel;
        private LinearLayout mRatingThreeButtonLinearLayout;
        private TextView mRatingThreeText;
        private TextView mRatingThreeLabel;
        private LinearLayout mRatingFourButtonLinearLayout;
        private TextView mRatingFourText;
        private TextView mRatingFourLabel;
        private LinearLayout mRatingFiveButtonLinearLayout;
        private TextView mRatingFiveText;
        private TextView mRatingFiveLabel;
        private LinearLayout mCommentsLinearLayout;
        private EditText mCommentsSuggestionsEditText;

        FeedbackQuestionViewHolder(View itemView) {
            // The inner class passes the outer adapter's theme helper to ThemedViewHolder.
            super(itemView, mThemeUtil);

            mQuestionCategoryHeaderText = (TextView) itemView.findViewById(R.id.text_question_category_header);
            mQuestionNumberText = (TextView) itemView.findViewById(R.id.text_question_number);
            mQuestionText = (TextView) itemView.findViewById(R.id.text_question);
            mRatingLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_rating);
            mRatingOneButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_1);
            mRatingOneText = (TextView) itemView.findViewById(R.id.text_rating_value_1);
            mRatingOneLabel = (TextView) itemView.findViewById(R.id.text_rating_label_1);
            mRatingTwoButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_2);
            mRatingTwoText = (TextView) itemView.findViewById(R.id.text_rating_value_2);
            mRatingTwoLabel = (TextView) itemView.findViewById(R.id.text_rating_label_2);
            mRatingThreeButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_3);
            mRatingThreeText = (TextView) itemView.findViewById(R.id.text_rating_value_3);
            mRatingThreeLabel = (TextView) itemView.findViewById(R.id.text_rating_label_3);
            mRatingFourButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_4);
            mRatingFourText = (TextView) itemView.findViewById(R.id.text_rating_value_4);
            mRatingFourLabel = (TextView) itemView.findViewById(R.id.text_rating_label_4);
            mRatingFiveButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_5);
            mRatingFiveText = (TextView) itemView.findViewById(R.id.text_rating_value_5);
            mRatingFiveLabel = (TextView) itemView.findViewById(R.id.text_rating_label_5);
            mCommentsLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_comments);
            mCommentsSuggestionsEditText = (EditText) itemView.findViewById(R.id.edit_text_comments_suggestions);

            // Set the color of the EditText's underline
            mCommentsSuggestionsEditText.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

            // Set click listener on the LinearLayouts containing the rating buttons
            mRatingOneButtonLinearLayout.setOnClickListener(this);
            mRatingTwoButtonLinearLayout.setOnClickListener(this);
            mRatingThreeButtonLinearLayout.setOnClickListener(this);
            mRatingFourButtonLinearLayout.setOnClickListener(this);
            mRatingFiveButtonLinearLayout.setOnClickListener(this);

            mCommentsSuggestionsEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Set the value of the comment to the EventFeedbackQuestion
                    // object of the corresponding EditText
                    EventFeedbackQuestion currQuestion = mQuestions.get(getAdapterPosition());
                    currQuestion.setComment(s.toString());
                }
            });
        }

        /**
         * Resets the row, then rebuilds it from the question at the holder's adapter position:
         * header visibility, numbered question text, and either the saved rating or the saved
         * comment.
         */
        void bindViewHolderItems() {
            updateUIElements();

            // Get the data for the current EventFeedbackQuestion
            EventFeedbackQuestion questionItem = mQuestions.get(getAdapterPosition());
            // Clearing the EditText triggers the TextWatcher, so keep the stored comment first
            String savedComment = questionItem.getComment();

            // The holder may have shown another question before, so both sections are cleared.
            // Clearing the EditText runs the watcher, which writes an empty comment into this
            // question, rating questions included.
            resetUi();

            Log.d(TAG, "Current question " + (getAdapterPosition() + 1) + ": " + questionItem.toString());

            // Check if the CATEGORY field of the question is set
            if (questionItem.getCategory() != null && !questionItem.getCategory().isEmpty()) {
                mQuestionCategoryHeaderText.setText(questionItem.getCategory());

                // A header is shown only where the category differs, ignoring case, from the
                // previous row's. With categories [A, a, B], row 1 hides its header while rows 0
                // and 2 show theirs and are recorded as run starts.
                if (getAdapterPosition() > 0) {
                    // Get the previous question
                    EventFeedbackQuestion previousItem = mQuestions.get(getAdapterPosition() - 1);
                    // Check if the category of the previous question is the same with the
                    // current question, if yes the header is hidden
                    if (questionItem.getCategory().equalsIgnoreCase(previousItem.getCategory())) {
                        mQuestionCategoryHeaderText.setVisibility(View.GONE);
                    } else {
                        // If the category of the previous question is different, then it must be
                        // the start of a new category.
                        if (!mHeaderStartPositions.contains(getAdapterPosition())) {
                            mHeaderStartPositions.add(getAdapterPosition());
                        }
                        mQuestionCategoryHeaderText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // If the position is 0, this must be the start of a new category too
                    if(!mHeaderStartPositions.contains(getAdapterPosition())) {
                        mHeaderStartPositions.add(getAdapterPosition());
                    }
                    mQuestionCategoryHeaderText.setVisibility(View.VISIBLE);
                }
            } else {
                // hide header category TextView if no category is set
                mQuestionCategoryHeaderText.setVisibility(View.GONE);
            }

            // Set the question text
            mQuestionText.setText(String.format(Locale.getDefault(),
                    mContext.getString(R.string.format_question_number),
                    determineQuestionNumber(getAdapterPosition()),
                    questionItem.getQuestion()));

            // Check if the type of the question is 'rating' or not
            if (questionItem.getType().equalsIgnoreCase("rating")) {
                // This is is a 'rating' type question

                // Show the rating related UI elements and hide comment related UI elements
                mRatingLinearLayout.setVisibility(View.VISIBLE);
                mCommentsLinearLayout.setVisibility(View.GONE);

                // A null rating leaves every button unselected after the reset above. Ratings 1 to
                // 5 replay a click on the matching button, so onClick does the highlighting and
                // stores the same value again; because the reset deselected every button, onClick
                // does not return early. Any other value only resets the buttons and leaves the
                // stored rating untouched.
                Integer rating = questionItem.getRating();
                // Call onClick on the corresponding rating button to show the user's choice
                if (rating != null) {
                    switch (rating) {
                        case 1:
                            mRatingOneButtonLinearLayout.callOnClick();
                            break;
                        case 2:
                            mRatingTwoButtonLinearLayout.callOnClick();
                            break;
                        case 3:
                            mRatingThreeButtonLinearLayout.callOnClick();
                            break;
                        case 4:
                            mRatingFourButtonLinearLayout.callOnClick();
                            break;
                        case 5:
                            mRatingFiveButtonLinearLayout.callOnClick();
                            break;
                        default:
                            resetRatingsUi();
                            break;
                    }
                }
            } else {
                // This is a comment question

                // Hide rating related UI elements and show comment related UI elements
                mCommentsLinearLayout.setVisibility(View.VISIBLE);
                mRatingLinearLayout.setVisibility(View.GONE);

                // The value kept before resetUi is used, because the question's own comment is now
                // the empty string written by the clear. A null comment leaves the box empty.
                String comment = savedComment;

                // if the comment is already previously set, display it in the EditText
                if (comment != null) {
                    mCommentsSuggestionsEditText.setText(comment);
                }
            }
        }

        /**
         * Numbers a row from 1 within its category run. It walks back to the run start by
         * comparing each row's category with the previous one, ignoring case, records that start,
         * sorts the starts and takes the greatest one not above the position. With categories [A,
         * A, B, B, B] and position 3, the walk stops at 2, so whatever other starts are recorded
         * the result is 3 - 2 + 1 = 2.
         */
        int determineQuestionNumber(int adapterPosition) {
            // Set default to 0
            int headerStartPosition = 0;

            // Record the start of this row's category run, even if that row was never bound
            int runStart = adapterPosition;
            while (runStart > 0 && mQuestions.get(runStart).getCategory()
                    .equalsIgnoreCase(mQuestions.get(runStart - 1).getCategory())) {
                runStart--;
            }
            if (!mHeaderStartPositions.contains(runStart)) {
                mHeaderStartPositions.add(runStart);
            }
            // Starts are appended in binding order, which follows scrolling, so they are sorted
            // here; the loop below stops at the first start beyond the position.
            Collections.sort(mHeaderStartPositions);

            if (mHeaderStartPositions.isEmpty()) {
                return adapterPosition + 1;
            }

            for (Integer startPosition : mHeaderStartPositions) {
                if (startPosition <= adapterPosition) {
                    headerStartPosition = startPosition;
                } else {
                    break;
                }
            }

            return adapterPosition - headerStartPosition + 1;
        }

        /**
         * Handles both user taps and the clicks replayed while binding. Tapping the selected
         * button does nothing, so a rating can be changed but not cleared. Otherwise all buttons
         * are reset, the tapped one is selected, its label shown, its value circle tinted with the
         * event primary colour, and the rating parsed from the button's value text;
         * Integer.parseInt throws NumberFormatException if that text is not a whole number.
         */
        @Override
        public void onClick(View v) {
            // Check if current rating is already selected
            if (((LinearLayout) v).isSelected()) {
                return;
            }

            resetRatingsUi();

            // Get the corresponding object of the EventFeedbackQuestion
            EventFeedbackQuestion currQuestion = mQuestions.get(getAdapterPosition());

            Log.d(TAG, "Rated " + currQuestion.getRating() + " to question " + getAdapterPosition());

            // Tint the selected rating button.
            if (v.getId() == mRatingOneButtonLinearLayout.getId()) {
                mRatingOneButtonLinearLayout.setSelected(true);
                mRatingOneLabel.setVisibility(View.VISIBLE);
                mRatingOneText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingOneText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                currQuestion.setRating(Integer.parseInt(mRatingOneText.getText().toString()));
            } else if (v.getId() == mRatingTwoButtonLinearLayout.getId()) {
                mRatingTwoButtonLinearLayout.setSelected(true);
                mRatingTwoLabel.setVisibility(View.VISIBLE);
                mRatingTwoText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingTwoText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                currQuestion.setRating(Integer.parseInt(mRatingTwoText.getText().toString()));
            } else if (v.getId() == mRatingThreeButtonLinearLayout.getId()) {
                mRatingThreeButtonLinearLayout.setSelected(true);
                mRatingThreeLabel.setVisibility(View.VISIBLE);
                mRatingThreeText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingThreeText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                currQuestion.setRating(Integer.parseInt(mRatingThreeText.getText().toString()));
            } else if (v.getId() == mRatingFourButtonLinearLayout.getId()) {
                mRatingFourButtonLinearLayout.setSelected(true);
                mRatingFourLabel.setVisibility(View.VISIBLE);
                mRatingFourText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingFourText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                currQuestion.setRating(Integer.parseInt(mRatingFourText.getText().toString()));
            } else if (v.getId() == mRatingFiveButtonLinearLayout.getId()) {
                mRatingFiveButtonLinearLayout.setSelected(true);
                mRatingFiveLabel.setVisibility(View.VISIBLE);
                mRatingFiveText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingFiveText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                currQuestion.setRating(Integer.parseInt(mRatingFiveText.getText().toString()));
            }

            Log.d(TAG, "Current rating selected: " + currQuestion.getRating());
        }

        /**
         * Labels are hidden with INVISIBLE rather than GONE, so they keep their layout space while
         * hidden.
         */
        private void resetRatingsUi() {
            mRatingOneButtonLinearLayout.setSelected(false);
            mRatingOneLabel.setVisibility(View.INVISIBLE);

            mRatingTwoButtonLinearLayout.setSelected(false);
            mRatingTwoLabel.setVisibility(View.INVISIBLE);

            mRatingThreeButtonLinearLayout.setSelected(false);
            mRatingThreeLabel.setVisibility(View.INVISIBLE);

            mRatingFourButtonLinearLayout.setSelected(false);
            mRatingFourLabel.setVisibility(View.INVISIBLE);

            mRatingFiveButtonLinearLayout.setSelected(false);
            mRatingFiveLabel.setVisibility(View.INVISIBLE);
        }

        private void resetUi() {
            // Reset all UI elements for this ViewHolder
            resetRatingsUi();
            mCommentsSuggestionsEditText.getText().clear();
        }
    }
}
