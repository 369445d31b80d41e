/*
 * Lists event partners as rows showing a name and a checkbox that reflects whether the partner has
 * been scanned. The checkbox only displays that state, and tapping a row shows a "Coming Soon"
 * toast. The data handling follows the sponsors list. Bulk replacements store a copy and post the
 * refresh through runOnUiThread, which needs the context to be an Activity. Single-row changes
 * notify on the calling thread.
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
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventPartners;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TradeXAdapter extends RecyclerView.Adapter<TradeXAdapter.ExhibitorViewHolder> {

    private static final String TAG = TradeXAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Rows in display order. The constructor keeps this list by reference and getData returns it
     * as is, so edits made through that reference need a matching notify call.
     */
    private ArrayList<EventPartners> data;

    public TradeXAdapter(Context context, ArrayList<EventPartners> data)
    {
        this.mContext = context;
        this.data = data;
    }

    public void setData(final ArrayList<EventPartners> data)
    {
        this.data = new ArrayList<>(data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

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
     * Replaces each row whose key matches and refreshes only those rows. A key that is not present
     * changes nothing.
     */
    public void changeData(EventPartners eventPartners) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getKey().equals(eventPartners.getKey())) {
                data.set(i, eventPartners);
                notifyItemChanged(i);
            }
        }
    }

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
     * position must be an existing index. The whole list is redrawn on the UI thread.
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
     * Only the removed row is notified, because these rows carry no headers that depend on a
     * neighbour.
     */
    public void removeData(final int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    public ArrayList<EventPartners> getData() {
        return data;
    }

    @Override
    public ExhibitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trade_x, parent, false);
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
        private CheckBox mExhibitorCheckbox;
        private LinearLayout mExhibitorLayout;

        ExhibitorViewHolder(View view)
        {
            super(view);
            mExhibitorPhoto = (ImageView) view.findViewById(R.id.image_exhibitor_photo);
            mExhibitorName = (TextView) view.findViewById(R.id.text_exhibitor_name);
            mExhibitorLayout = (LinearLayout) view.findViewById(R.id.layout_exhibitor);
            mExhibitorCheckbox = (CheckBox) view.findViewById(R.id.checkbox_trade_x);
        }

        void bindViewHolderItems(final EventPartners eventPartners)
        {
            // The checked state is set on every bind, in both cases, because a recycled holder
            // keeps the state of the partner it showed before.
            if (eventPartners.getScanned())
            {
                mExhibitorCheckbox.setChecked(true);
            }
            else
            {
                mExhibitorCheckbox.setChecked(false);
            }

            // Making the box not clickable keeps taps from toggling it, so it changes only when
            // the bound partner's scanned flag does.
            mExhibitorCheckbox.setClickable(false);

            mExhibitorName.setText(eventPartners.getName());

            // The listener is set again on each bind so that it always refers to the partner
            // currently shown.
            mExhibitorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtil.makeToast(mContext, "Coming Soon");
                }
            });

        }
    }
}
