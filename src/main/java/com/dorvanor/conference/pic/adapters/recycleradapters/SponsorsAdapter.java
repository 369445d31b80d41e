/*
 * Lists event partners in a RecyclerView with each partner's name and logo. A category header
 * appears only above the first partner of each category, so the list must already be grouped by
 * category. Tapping a row first adds one to a per-platform view counter for that partner in
 * Firebase Realtime Database, then opens the partner's website in whatever app handles the link.
 * The mutators and the view holder share the data list; the holder reads the previous row to
 * decide on the header. Several mutators post their refresh through runOnUiThread, which requires
 * the context to be an Activity.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.EventPartners;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.ExhibitorViewHolder> {

    private static final String TAG = SponsorsAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Rows in display order. The constructor keeps the caller's list, while setData and
     * setDataWithHeaders store copies. getData returns this same list, so changes made through it
     * bypass the adapter's notifications.
     */
    private ArrayList<EventPartners> data;

    public SponsorsAdapter(final Context context, final ArrayList<EventPartners> data)
    {
        this.mContext = context;
        this.data = data;
    }

    /**
     * Replaces the rows with a copy and posts the full refresh to the UI thread, so it can be
     * called from a background callback. The context must be an Activity, or the cast throws
     * ClassCastException.
     */
    public void setData(final ArrayList<EventPartners> data) {

        this.data = new ArrayList<>(data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Has the same effect as setData. Headers are worked out at bind time by comparing each row's
     * category with the row before it.
     */
    public void setDataWithHeaders(List<EventPartners> data, TreeSet<Integer> sectionHeader) {

        this.data = new ArrayList<>(data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces every row whose key equals the given partner's key and refreshes only those rows.
     * With no match, nothing changes. Unlike setData, this runs on the calling thread.
     */
    public void changeData(EventPartners eventPartners) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getKey().equals(eventPartners.getKey())) {
                data.set(i, eventPartners);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Appends the rows and redraws the whole list on the calling thread.
     */
    public void addData(List<EventPartners> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(EventPartners data) {
        this.data.add(data);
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
     * position must lie between 0 and size minus 1, or set throws IndexOutOfBoundsException. A
     * full refresh is posted, so the header of the following row is also recomputed.
     */
    public void changeData(final EventPartners data, int position) {
        this.data.set(position, data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * After the removal, the row that slides into position has a new predecessor, so it is rebound
     * to recompute its header. Example: removing index 1 from categories [Gold, Silver, Silver]
     * moves the second Silver to index 1, whose predecessor is now Gold, so its header must
     * appear. The size check skips this step when the last row was removed.
     */
    public void removeData(final int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
        if (position < this.data.size()) {
            notifyItemChanged(position);
        }
    }

    public ArrayList<EventPartners> getData() {
        return data;
    }

    @Override
    public ExhibitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sponsors, parent, false);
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
        private TextView mExhibitorHeader;
        private TextView mExhibitorRatingCount;
        private RatingBar mExhibitorRatingBar;
        private LinearLayout mExhibitorLayout;

        ExhibitorViewHolder(View view)
        {
            super(view);
            mExhibitorPhoto = (ImageView) view.findViewById(R.id.image_sponsor);
            mExhibitorName = (TextView) view.findViewById(R.id.textview_sponsor_name);
            mExhibitorLayout = (LinearLayout) view.findViewById(R.id.layout_exhibitor);
            mExhibitorHeader = (TextView) view.findViewById(R.id.textview_sponsor_category);
        }

        void bindViewHolderItems(final EventPartners eventPartners)
        {
            mExhibitorHeader.setText(eventPartners.getCategoryName());
            mExhibitorName.setText(eventPartners.getName());

            mExhibitorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is counted before the URL check, so a partner with no website still
                    // has its count raised.
                    runTransaction(eventPartners);
                    if (eventPartners.getWebsiteUrl() == null) {
                        return;
                    }
                    Uri webpage = Uri.parse(eventPartners.getWebsiteUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // resolveActivity returns null when no installed app handles the link.
                    // Starting the intent then would throw ActivityNotFoundException, so instead
                    // the tap ends here.
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    }
                }
            });

            // With no image URL the placeholder is set directly. Setting it on every bind also
            // clears a logo left over from a recycled row.
            if (eventPartners.getImageUrl() != null)
            {
                UiUtil.loadImageCenterInside(mContext, eventPartners.getImageUrl(), R.drawable.img_profile_placeholder, mExhibitorPhoto);
            }
            else
            {
                mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            // The header shows for the first row and wherever the previous row's category differs,
            // ignoring case. Example: categories Gold, gold, Silver show headers at positions 0
            // and 2 only.
            if (getAdapterPosition() > 0)
            {
                EventPartners sponsorHelper = data.get(getAdapterPosition() - 1);
                if (sponsorHelper.getCategory().equalsIgnoreCase(eventPartners.getCategory()))
                {
                    mExhibitorHeader.setVisibility(View.GONE);
                }
                else
                {
                    mExhibitorHeader.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                mExhibitorHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds one to event-partners/<event id>/<partner key>/views/android inside a transaction, so
     * concurrent taps from different devices each add one instead of overwriting each other. A
     * missing value counts as 0, so the first tap writes 1. The completion result is ignored, and
     * any exception while building the reference is printed and swallowed, so a failed count does
     * not stop the website from opening.
     */
    private void runTransaction(final EventPartners partners) {
        try {
            FirebaseDatabase.getInstance().getReference().child("event-partners").child(ConstantsHelper.getPrefsEventId(mContext)).child(partners.getKey()).child("views").child("android").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData == null) {
                        return Transaction.success(mutableData);
                    } else {
                        long value = ((mutableData.getValue() != null) ? (long) mutableData.getValue() : 0);
                        mutableData.setValue(value + 1);
                        return Transaction.success(mutableData);
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
