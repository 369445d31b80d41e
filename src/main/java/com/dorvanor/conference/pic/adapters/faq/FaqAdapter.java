/*
 * Shows a list of Faq items in a RecyclerView, each row inflated from item_faq with a title, a
 * details text and an expand button. The expanded flag lives on each Faq object rather than in the
 * row, so when a holder is recycled, bindViewHolder reapplies that flag through toggleFaqDetails
 * before it sets the texts. setData and clearData swap or empty the shared list and post
 * notifyDataSetChanged to the UI thread, which requires the context to be an Activity.
 */
package com.dorvanor.conference.pic.adapters.faq;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.Faq;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    private static final String TAG = "FaqAdapter";
    /**
     * Starts as the caller's own list from the constructor, so clearData also empties that list;
     * after setData it is a private copy made by the ArrayList copy constructor.
     */
    private ArrayList<Faq> mData;
    private Context mContext;
    private final ThemeUtil mThemeUtil;

    public FaqAdapter(ThemeUtil themeUtil , Context context, ArrayList<Faq> data) {
        mContext = context;
        mData = data;
        mThemeUtil = themeUtil;
    }

    public void setData(ArrayList<Faq> data) {
        mData = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void clearData() {
        mData.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FaqViewHolder holder, int position) {
            holder.bindViewHolder(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {
        private TextView mFaqTitleText;
        private TextView mFaqDetailsText;
        private AppCompatImageButton mExpandFaqImageButton;
        private Button mExpandFaqButton;


        public FaqViewHolder(View itemView) {
            super(itemView);
            mFaqTitleText = (TextView) itemView.findViewById(R.id.textview_faq_title);
            mFaqDetailsText = itemView.findViewById(R.id.textView_faq_details);
            mExpandFaqImageButton = itemView.findViewById(R.id.image_button_expand_faq);
            mExpandFaqButton = itemView.findViewById(R.id.button_expand_faq);
        }

        public void bindViewHolder(final Faq faq){
            // Applied first so that a recycled row which showed an expanded item collapses again
            // when the new Faq is not expanded.
            toggleFaqDetails(faq);
            mFaqTitleText.setText(faq.getTitle());
            mFaqDetailsText.setText(faq.getDetails());
            mExpandFaqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag on the model and redraws only this row at once, without
                    // notifying the adapter; the new state survives recycling because it is stored
                    // on the Faq.
                    faq.setExpanded(!faq.isExpanded);
                    toggleFaqDetails(faq);
                }
            });

        }

        private void toggleFaqDetails(Faq faq) {
            // Expanded: the details fade in and become visible, and the image button is activated.
            // Collapsed: the details are GONE, taking no space, and the button is deactivated.
            // Both branches apply the theme's event primary color as the button's filter.
            // Rebinding an expanded item replays the fade-in.
            if (faq.isExpanded) {
                Animation a = AnimationUtils.loadAnimation(mContext, (R.anim.fade_in));
                mFaqDetailsText.startAnimation(a);
                mFaqDetailsText.setVisibility(View.VISIBLE);
                mExpandFaqImageButton.setActivated(true);
                mExpandFaqImageButton.setColorFilter(mThemeUtil.getPrefsEventPrimaryColor());
            } else {
                mFaqDetailsText.setVisibility(View.GONE);
                mExpandFaqImageButton.setActivated(false);
                mExpandFaqImageButton.setColorFilter(mThemeUtil.getPrefsEventPrimaryColor());
            }
        }



    }
}
