/*
 * Shows speakers as rows with a profile photo, a name, a rating bar and a review count. Tapping a
 * row opens a SpeakerDetailsFragment for that speaker through FragmentNavigationHelper. The
 * constructor keeps the caller's list as is, while setData and setDataWithHeaders replace it with
 * a copy. The other mutators edit the current list in place and refresh either directly or through
 * a UI-thread post. The context is cast to an Activity for those posts and for navigation, so it
 * must be one.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.fragments.speaker.SpeakerDetailsFragment;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Speaker;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

    private Context mContext;
    /**
     * Until setData or setDataWithHeaders runs, this is the list passed to the constructor, so
     * adding, removing or clearing here also changes the caller's list.
     */
    private ArrayList<Speaker> data;

    private static final String TAG = "SpeakerAdapter";

    class SpeakerViewHolder extends RecyclerView.ViewHolder {

        private ImageView mPersonProfilePhoto;

        private TextView mPersonName;
        private TextView mPersonRatingCountText;

        private RatingBar mPersonRatingBar;

        private LinearLayout mSpeakerLayout;

        SpeakerViewHolder(View itemView) {
            super(itemView);

            mPersonProfilePhoto = (ImageView) itemView.findViewById(R.id.image_person_profile_photo);
            mPersonName = (TextView) itemView.findViewById(R.id.text_person_name);
            mPersonRatingBar = (RatingBar) itemView.findViewById(R.id.rating_bar_person);
            mPersonRatingCountText = (TextView) itemView.findViewById(R.id.text_person_ratings_count);

            mSpeakerLayout = (LinearLayout) itemView.findViewById(R.id.layout_speaker);
        }

        /**
         * Name and photo come from the user object, or are blank and placeholder without one. getAverageRating must be
         * non-null for the rating bar.
         */
        void bindViewHolderItems(final Speaker speaker) {

            if (speaker.getSpeakerUserObject() != null) {
                mPersonName.setText(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());

                if (speaker.getSpeakerUserObject() != null && speaker.getSpeakerUserObject().getImageUrl() != null) {

                    // Load transformed image
                    UiUtil.loadImageCircle(
                            mContext,
                            speaker.getSpeakerUserObject().getImageUrl(),
                            R.drawable.img_profile_placeholder,
                            mPersonProfilePhoto,
                            speaker.getSpeakerUserObject().getImageOrientation());
                } else {
                    mPersonProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
                }
            } else {
                mPersonName.setText("");
                mPersonProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            mPersonRatingBar.setRating(speaker.getAverageRating().floatValue());
            // The review count is shown in parentheses, so 12 reviews appear as "(12)".
            mPersonRatingCountText.setText("(" + speaker.getTotalReviews() + ")");

            mSpeakerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new details fragment is built for the bound speaker on each click and
                    // shown under SpeakerDetailsFragment's tag.
                    FragmentNavigationHelper.changeFragment((Activity) mContext, SpeakerDetailsFragment.newInstance(speaker), SpeakerDetailsFragment.SPEAKER_FRAG_TAG);
                }
            });
        }
    }

    public SpeakerAdapter(Context context, ArrayList<Speaker> data) {
        mContext = context;
        this.data = data;
    }

    /**
     * The new list is a copy, so later changes to the caller's list do not reach the adapter, and
     * the refresh is posted to the UI thread.
     */
    public void setData(ArrayList<Speaker> newData) {
        data = new ArrayList<>(newData);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<Speaker> dataList, TreeSet<Integer> headerData) {
        // The list is copied and the rows are refreshed on the UI thread in the same way as in
        // setData.
        data = new ArrayList<>(dataList);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Every entry with a matching speaker key is replaced and refreshed, since the loop does not
     * stop at the first match. Each stored key must be non-null.
     */
    public void changeData(Speaker speaker) {

        for (int i = 0; i < data.size(); i++) {

            if (data.get(i).getSpeakerKey().equals(speaker.getSpeakerKey())) {

                data.set(i, speaker);

                notifyItemChanged(i);
            }
        }
    }

    /**
     * This refresh runs on the calling thread, so it must be called from the UI thread.
     */
    public void addData(List<Speaker> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(Speaker speaker) {
        data.add(speaker);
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
     * The position must be within the list, or ArrayList.set throws before the refresh is posted.
     */
    public void changeData(Speaker post, int position) {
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
        // Only the removed row is animated, and the rows after it shift up by one position.
        notifyItemRemoved(position);
    }

    /**
     * The live list is returned, not a copy, so changes made through it alter the rows without any
     * refresh being sent.
     */
    public ArrayList<Speaker> getData() {
        return data;
    }

    @Override
    public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false);

        SpeakerViewHolder feedViewHolder = new SpeakerViewHolder(view);

        return feedViewHolder;
    }

    @Override
    public void onBindViewHolder(SpeakerViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
