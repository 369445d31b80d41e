/*
 * Shows Event entries in a RecyclerView, each row from item_events with a formatted date range and
 * the event name, and opens the dashboard for an event when its row is tapped. The list starts
 * empty in the constructor and is filled through setData or addData. setData and clearData post
 * notifyDataSetChanged to the UI thread via the context cast to Activity, whereas addData and
 * removeData notify on the calling thread.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.models.Event;

import java.util.ArrayList;
import java.util.List;

public class EventsRecyclerAdapter extends RecyclerView.Adapter<EventsRecyclerAdapter.EventsViewHolder> {
    private static final String TAG = "EventsRecyclerAdapter";
    /**
     * Never null: it is set to an empty list in the constructor and later replaced only by copies
     * in setData, so getItemCount returns 0 before any data arrives.
     */
    private List<Event> data;
    private Context mContext;


    public EventsRecyclerAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    public void setData(List<Event> data) {
        // Copies the incoming list so that later changes made by the caller do not alter what the
        // adapter shows.
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addData(List<Event> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(Event event) {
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
     * The index must be in 0..size-1, otherwise List.remove throws before the notification.
     */
    public void removeData(int index) {
        data.remove(index);
        notifyItemRemoved(index);
    }

    public List<Event> getData() {
        return data;
    }


    @Override
    public EventsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_events, parent, false);
        return new EventsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventsViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class EventsViewHolder extends RecyclerView.ViewHolder {
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private ImageView mProfilePhoto;

        private LinearLayout layoutPostMain;

        EventsViewHolder(View itemView) {
            super(itemView);
            mProfilePhoto = (ImageView) itemView.findViewById(R.id.image_person_profile_photo);
            mPostTimestamp = (TextView) itemView.findViewById(R.id.textview_event_date);
            mPostContent = (TextView) itemView.findViewById(R.id.textview_event_title);
            layoutPostMain = (LinearLayout) itemView.findViewById(R.id.layout_post_main);
        }

        void bindViewHolderItems(final Event event) {

            // Renders the start and end timestamps, read as epoch milliseconds, as one localized
            // range string that includes the year.
            CharSequence relTime = DateUtils.formatDateRange(mContext, event.getEventStartTimestamp(),event.getEventEndTimestamp(), DateUtils.FORMAT_SHOW_YEAR);
            mPostTimestamp.setText(relTime);
            mPostContent.setText(event.getEventName());
            layoutPostMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the selected event id through ConstantsHelper before launching, so
                    // the id is already set when DashboardActivity starts. The intent is built
                    // from the context alone, without the event.
                    ConstantsHelper.setPrefsEventId(mContext, event.getEventId());
                    Intent intent = DashboardActivity.newIntent(mContext);
                    mContext.startActivity(intent);
                }
            });


        }
    }
}
