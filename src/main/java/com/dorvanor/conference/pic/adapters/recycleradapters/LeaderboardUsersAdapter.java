/*
 * Shows leaderboard entries as ranked rows with the user's name, circular photo, point total and a
 * rank number taken from the row position. The adapter owns a private list that callers replace,
 * append to, edit or shrink through its methods. The list order is the ranking, since nothing here
 * sorts it. Whole-list replacement and clearing post notifyDataSetChanged through the Activity's
 * runOnUiThread, while the other mutators notify on the calling thread. The Context given must be
 * an Activity for those casts to succeed.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class LeaderboardUsersAdapter extends RecyclerView.Adapter<LeaderboardUsersAdapter.LeaderboardViewHolder> {

    private static final String TAG = LeaderboardUsersAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * Display order equals rank: the entry at index i is shown as number i + 1.
     */
    private ArrayList<LeaderboardEntryObject> data;

    public LeaderboardUsersAdapter(Context mContext) {
        this.mContext = mContext;
        this.data = new ArrayList<>();
    }

    // Allows the activity to set all the data of the array when they are retrieved
    public void setData(ArrayList<LeaderboardEntryObject> data) {
        // Copies the caller's list, so the caller's later changes to it do not reach the adapter.
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<LeaderboardEntryObject> data, TreeSet<Integer> sectionHeaders) {
        // Replaces the list with a copy of data, the same way setData does.
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Matches by event user key and replaces every entry with that key, refreshing only those
     * rows. If nothing matches, the list is left unchanged.
     */
    public void changeData(LeaderboardEntryObject leaderboardEntry) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getEventuserKey().equals(leaderboardEntry.getEventuserKey())) {
                data.set(i, leaderboardEntry);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Appends in order and notifies on the calling thread, not through runOnUiThread.
     */
    public void addData(List<LeaderboardEntryObject> newdata) {
        this.data.addAll(newdata);
        notifyDataSetChanged();
    }

    public void addData(LeaderboardEntryObject leaderboardEntry) {
        this.data.add(leaderboardEntry);
        notifyDataSetChanged();
    }

    public void clearData() {
        this.data.clear();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces by index, so position must lie in 0..size-1 or ArrayList throws. The whole list is
     * then redrawn rather than one row.
     */
    public void changeData(LeaderboardEntryObject data, final int position) {
        this.data.set(position, data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes by index, which shifts each later entry up by one. Position must be in range.
     */
    public void removeData(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list, not a copy, so changes made through it are not announced to the
     * RecyclerView.
     */
    public ArrayList<LeaderboardEntryObject> getData(){
        return data;
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        // Position is passed on so the row can show its rank.
        holder.bindViewHolderItems(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        private ImageView mExhibitorPhoto;
        private TextView mExhibitorName;
        private TextView mUserPoints;
        private TextView mNumber;

        LeaderboardViewHolder(View view) {
            super(view);

            mExhibitorPhoto = (ImageView) view.findViewById(R.id.image_user);
            mExhibitorName = (TextView) view.findViewById(R.id.textview_user_name);
            mUserPoints = (TextView) view.findViewById(R.id.textview_user_points);
            mNumber = (TextView) view.findViewById(R.id.textview_number);
        }

        void bindViewHolderItems(LeaderboardEntryObject leaderboardEntry, int position) {

            // Without an event user, the name is cleared and the photo shows the placeholder.
            if (leaderboardEntry.getEventUser() != null) {
                String userName = leaderboardEntry.getEventUser().getFirstName() + " " + leaderboardEntry.getEventUser().getLastName();
                // Collapses each run of tabs, carriage returns and line feeds into one space. For
                // example, a first name "Mary" followed by a line break and "Jo", with last name
                // "Smith", shows as "Mary Jo Smith".
                mExhibitorName.setText(userName.replaceAll("[\\t\\n\\r]+", " "));

                if (leaderboardEntry.getEventUser().getImageUrl() != null) {
                    // Passes the placeholder and the user's image orientation along with the URL
                    // to UiUtil.loadImageCircle.
                    UiUtil.loadImageCircle(mContext, leaderboardEntry.getEventUser().getImageUrl(), R.drawable.img_profile_placeholder, mExhibitorPhoto, leaderboardEntry.getEventUser().getImageOrientation());
                } else {
                    mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
                }
            } else {
                mExhibitorName.setText("");
                mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            // Shows the total followed by " pts", so 120 points appear as "120 pts".
            mUserPoints.setText(leaderboardEntry.getTotalEventUserPoints() + " pts");

            // Turns the zero-based position into a one-based rank, so the first row shows 1.
            mNumber.setText(Integer.toString(position + 1));

        }
    }

}
