/*
 * Shows a list of Keyword models as rows, each with a name, an optional checkbox and a button, in
 * one of two modes fixed at construction. In checkable mode a button tap flips the keyword's own
 * checked flag and redraws that row, so the model list itself holds the selection and
 * getAllCheckedKeywords reads it back. Otherwise the tap goes to the optional
 * OnKeywordClickedCallbacks listener. The list passed in is kept by reference, so toggles change
 * the caller's Keyword objects.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.Keyword;

import java.util.ArrayList;

public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {

    private Context mContext;

    /**
     * Held by reference, not copied; getKeywords returns this same list.
     */
    private ArrayList<Keyword> mKeywords;

    private OnKeywordClickedCallbacks mListener;

    private boolean mIsCheckable;

    public KeywordAdapter(Context context, ArrayList<Keyword> keywords, boolean isCheckable) {
        mContext = context;
        mKeywords = keywords;
        mIsCheckable = isCheckable;
    }

    /**
     * Only this constructor sets a listener; with the three-argument one, taps in non-checkable
     * mode do nothing.
     */
    public KeywordAdapter(Context context, ArrayList<Keyword> keywords, boolean isCheckable, OnKeywordClickedCallbacks listener) {
        mContext = context;
        mKeywords = keywords;
        mIsCheckable = isCheckable;
        mListener = listener;
    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_keyword, parent, false);
        return new KeywordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(KeywordViewHolder holder, int position) {
        holder.bindViewHolderItems(mKeywords.get(position));
    }

    @Override
    public int getItemCount() {
        return mKeywords.size();
    }

    public class KeywordViewHolder extends RecyclerView.ViewHolder {

        private TextView mKeywordNameText;
        private CheckBox mKeywordCheckBox;
        private Button mKeywordButton;

        public KeywordViewHolder(View itemView) {
            super(itemView);

            mKeywordNameText = (TextView) itemView.findViewById(R.id.text_keyword_name);
            mKeywordCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_keyword);
            mKeywordButton = (Button) itemView.findViewById(R.id.button_keyword);
        }

        /**
         * Every view state is set on each bind, because a recycled holder still carries the
         * previous row's checkbox state and click listener.
         */
        public void bindViewHolderItems(final Keyword keyword) {
            mKeywordNameText.setText(keyword.getName());

            if (mIsCheckable) {
                mKeywordCheckBox.setVisibility(View.VISIBLE);

                if (keyword.isChecked()) {
                    mKeywordCheckBox.setChecked(true);
                } else {
                    mKeywordCheckBox.setChecked(false);
                }
            } else {
                // In non-checkable mode the checkbox takes no space, and the button is the only
                // tap target.
                mKeywordCheckBox.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind, so a tap acts on the keyword bound now and
            // not on one from an earlier bind.
            mKeywordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsCheckable) {
                        keyword.setChecked(!keyword.isChecked());
                        // getAdapterPosition gives the row's current position, so rebinding it
                        // shows the flipped checkbox.
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        if (mListener != null) {
                            mListener.onKeywordClicked(keyword);
                        }
                    }
                }
            });
        }
    }

    public ArrayList<Keyword> getKeywords() {
        return mKeywords;
    }

    /**
     * Builds a new list of the checked keywords in list order, which is empty when none are
     * checked.
     */
    public ArrayList<Keyword> getAllCheckedKeywords() {

        ArrayList<Keyword> keywords = new ArrayList<>();

        for (Keyword keyword : mKeywords) {
            if (keyword.isChecked()) {
                keywords.add(keyword);
            }
        }

        return keywords;
    }

    public interface OnKeywordClickedCallbacks {
        public void onKeywordClicked(Keyword keyword);
    }
}
