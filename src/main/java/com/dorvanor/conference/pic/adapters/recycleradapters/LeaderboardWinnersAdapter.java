/*
 * Shows the top leaderboard entries as ranked rows with name, circular photo, an ordinal rank
 * label and a trophy or medal icon; point totals are not shown. List handling matches the user
 * leaderboard adapter: a private list whose order is the ranking, replaced by copying, with
 * whole-list updates posted through the Activity's runOnUiThread and other updates notified on the
 * calling thread. At bind time the zero-based position becomes a one-based rank. The ordinal
 * method turns that rank into text such as "2nd", and the rank also picks the icon.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

public class LeaderboardWinnersAdapter extends RecyclerView.Adapter<LeaderboardWinnersAdapter.LeaderboardViewHolder> {

    private static final String TAG = LeaderboardWinnersAdapter.class.getSimpleName();

    /**
     * Must be an Activity, because several methods cast it to call runOnUiThread. It is also used
     * to load photos.
     */
    private Context mContext;

    private ArrayList<LeaderboardEntryObject> data;

    public LeaderboardWinnersAdapter(Context mContext) {
        this.mContext = mContext;
        this.data = new ArrayList<>();
    }

    // Allows the activity to set all the data of the array when they are retrieved
    public void setData(ArrayList<LeaderboardEntryObject> data) {
        // Copies the given list, so the caller's later edits do not reach the adapter.
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<LeaderboardEntryObject> data, TreeSet<Integer> sectionHeaders) {
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces every entry whose event user key equals the given one and refreshes only those
     * rows. With no match, nothing changes.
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
     * Appends and notifies on the calling thread, unlike setData and clearData.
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
     * Position must be a valid index. The whole list is then redrawn on the UI thread.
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
     * Removes by index, shifting later entries up by one.
     */
    public void removeData(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list, so edits made through it skip RecyclerView notification.
     */
    public ArrayList<LeaderboardEntryObject> getData(){
        return data;
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard_winner, parent, false);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Builds an English ordinal from a whole number. The suffix comes from the last digit, except
     * that numbers whose last two digits are 11, 12 or 13 take "th". Negative input comes back as
     * the bare number with no suffix.
     */
    private CharSequence ordinal(int i) {
        if (i < 0) {
            return Integer.toString(i);
        }

        try {
            // Indexed by the last digit: 1 gives "st", 2 gives "nd", 3 gives "rd", and 0 or 4 to 9
            // give "th".
            String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
            // The last two digits are checked first, so 112 gives "112th" rather than "112nd",
            // while 122 falls through to "122nd".
            switch (i % 100) {
                case 11:
                case 12:
                case 13:
                    SpannableStringBuilder ordinalSuffix = new SpannableStringBuilder("th");
                    String boldNumber = Integer.toString(i);
                    SpannableStringBuilder number = new SpannableStringBuilder(boldNumber);
                    return TextUtils.concat(number, ordinalSuffix);

                default:
                    // i is not negative here, so i % 10 lies in 0..9 and indexes the array. For
                    // example, 23 gives index 3 and "23rd".
                    String suffix = suffixes[i % 10];
                    ordinalSuffix = new SpannableStringBuilder(suffix);
                    boldNumber = Integer.toString(i);
                    number = new SpannableStringBuilder(boldNumber);
                    return TextUtils.concat(number, ordinalSuffix);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.toString(i);
        }
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        private ImageView mExhibitorPhoto;
        private TextView mExhibitorName;
        private TextView mNumber;

        private ImageView mImageViewLeaderboard;

        LeaderboardViewHolder(View view) {
            super(view);

            mExhibitorPhoto = (ImageView) view.findViewById(R.id.image_user);
            mExhibitorName = (TextView) view.findViewById(R.id.textview_user_name);
            mNumber = (TextView) view.findViewById(R.id.textview_number);
            mImageViewLeaderboard = (ImageView) view.findViewById(R.id.image_leaderboard_symbol);
        }

        void bindViewHolderItems(LeaderboardEntryObject leaderboardEntry, int position) {

            // Without an event user, the name is cleared and the photo shows the placeholder.
            if (leaderboardEntry.getEventUser() != null) {
                String userName = leaderboardEntry.getEventUser().getFirstName() + " " + leaderboardEntry.getEventUser().getLastName();
                // Collapses each run of tabs and line breaks into a single space, so a line break
                // inside a name does not split the row's text.
                mExhibitorName.setText(userName.replaceAll("[\\t\\n\\r]+", " "));

                if (leaderboardEntry.getEventUser().getImageUrl() != null) {
                    UiUtil.loadImageCircle(mContext, leaderboardEntry.getEventUser().getImageUrl(), R.drawable.img_profile_placeholder, mExhibitorPhoto, leaderboardEntry.getEventUser().getImageOrientation());
                } else {
                    mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
                }
            } else {
                mExhibitorName.setText("");
                mExhibitorPhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            // position+1 for cause position starts from 0 and we are looking for start from 1
            int number = position + 1;
            // A rank of 1 shows "1st", and a rank of 11 shows "11th".
            mNumber.setText(ordinal(number));


            // The icon depends only on the rank: ranks 1, 2 and 3 get the first-, second- and
            // third-place trophies, and every rank from 4 up gets the winner medal.
            switch (number) {
                case 1:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_first_place_trophy);
                    break;
                case 2:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_second_place_trophy);
                    break;
                case 3:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_third_place_trophy);
                    break;
                default:
                    mImageViewLeaderboard.setImageResource(R.drawable.ic_top_winner_medal);
                    break;
            }
        }
    }

}
