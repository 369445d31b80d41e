/*
 * Lists EventPartners as exhibitors in a RecyclerView, each row from item_exhibitors showing a
 * name, average rating, rating count, photo and scanned mark. Tapping a row replaces the current
 * fragment with ExhibitorDetailsFragment for that partner, using the context as an Activity.
 * setData, setDataWithHeaders, clearData and the indexed changeData post notifyDataSetChanged to
 * the UI thread. addData, removeData and the key-based changeData notify on the calling thread, so
 * those must run on the main thread.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventPartners;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ExhibitorsAdapter extends RecyclerView.Adapter<ExhibitorsAdapter.ExhibitorViewHolder> {
    private Context mContext;
    private static final String TAG = "ExhibitorsAdapter";
    /**
     * Starts as the caller's list from the constructor, so add, remove and clear calls change that
     * list too. This lasts until setData or setDataWithHeaders replace it with a copy, after which
     * the adapter owns its list.
     */
    private ArrayList<EventPartners> data;


    public ExhibitorsAdapter(Context context, ArrayList<EventPartners> data) {
        mContext = context;
        this.data = data;
    }

    public void setData(ArrayList<EventPartners> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<EventPartners> data, TreeSet<Integer> mSectionHeaders) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Replaces every partner whose key equals the given one and notifies each matching position.
     * If nothing matches, the list and the view are left untouched. Keys are compared with equals
     * on the stored item's key.
     */
    public void changeData(EventPartners data) {
        for (int i = 0; i < this.data.size(); i++) {
            if (this.data.get(i).getKey().equals(data.getKey())) {
                this.data.set(i, data);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<EventPartners> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(EventPartners event) {
        this.data.add(event);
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
     * The position must lie in 0..size-1, else ArrayList.set throws before anything is posted to
     * the UI thread.
     */
    public void changeData(EventPartners data, int position) {
        this.data.set(position, data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    public ArrayList<EventPartners> getData() {
        return data;
    }



    @Override
    public ExhibitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exhibitors, parent, false);
        return new ExhibitorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExhibitorViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class ExhibitorViewHolder extends RecyclerView.ViewHolder {
        private ImageView mExhibitorPhoto;
        private TextView mExhibitorName;
        private RatingBar mExhibitorRatingBar;
        private TextView mExhibitorRatingCount;
        private CheckBox mCheckBox;
        private LinearLayout mExhibitorLayout;

        ExhibitorViewHolder(View itemView) {
            super(itemView);
            mExhibitorPhoto = (ImageView) itemView.findViewById(R.id.image_exhibitor_photo);
            mExhibitorName = (TextView) itemView.findViewById(R.id.text_exhibitor_name);
            mExhibitorRatingBar = (RatingBar) itemView.findViewById(R.id.rating_bar_exhibitor);
            mExhibitorRatingCount = (TextView) itemView.findViewById(R.id.text_exhibitor_ratings_count);
            mExhibitorLayout = (LinearLayout) itemView.findViewById(R.id.layout_exhibitor);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_trade_x);
        }

        void bindViewHolderItems(final EventPartners eventPartners) {
            // Both branches set the visibility and the checked state, so a recycled row never
            // keeps the mark of a previously shown, scanned exhibitor.
            if(eventPartners.getScanned()){
                mCheckBox.setVisibility(View.VISIBLE);
                mCheckBox.setChecked(true);
            }else {
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(false);
            }
            // Not clickable, so the checkbox only reflects the scanned flag and a tap cannot
            // change it.
            mCheckBox.setClickable(false);

            mExhibitorName.setText(eventPartners.getName());
            // The average is converted to float for RatingBar. For example, 4.5 shows as 4.5 on
            // the bar, subject to its step size.
            mExhibitorRatingBar.setRating(eventPartners.getAverageRating().floatValue());
            // Shows the total count in parentheses, so 12 ratings display as "(12)".
            mExhibitorRatingCount.setText("(" + eventPartners.getTotalRatingCount() + ")");
            mExhibitorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentNavigationHelper.changeFragment((Activity) mContext, ExhibitorDetailsFragment.newInstance(eventPartners), ExhibitorDetailsFragment.TAG);
                }
            });
            // With a URL, the image loads through UiUtil cropped to a circle, with the placeholder
            // drawable passed along. Without one, the placeholder is set directly, which also
            // clears a photo left from a recycled row.
            if (eventPartners.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, eventPartners.getImageUrl(), R.drawable.img_profile_placeholder, mExhibitorPhoto);
            } else mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
        }
    }
}
