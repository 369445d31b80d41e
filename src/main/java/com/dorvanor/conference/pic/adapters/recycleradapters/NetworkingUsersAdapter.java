package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;

/**
 * Lists networking participants with photo and name; tapping a row opens their profile. As the
 * SectionIndexer of the IndexFastScrollRecyclerView it gives the letters A to Z, each leading to
 * the first participant whose first name starts with it. The list comes sorted by first name.
 */
public class NetworkingUsersAdapter extends RecyclerView.Adapter<NetworkingUsersAdapter.NetworkingUserViewHolder>
        implements SectionIndexer {

    private static final String SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Context mContext;
    private ArrayList<User> data;

    class NetworkingUserViewHolder extends RecyclerView.ViewHolder {

        private ImageView mPersonProfilePhoto;
        private TextView mPersonName;

        NetworkingUserViewHolder(View itemView) {
            super(itemView);

            mPersonProfilePhoto = (ImageView) itemView.findViewById(R.id.image_person_profile_photo);
            mPersonName = (TextView) itemView.findViewById(R.id.text_person_name);
            // The person row also serves speakers; participants have no ratings.
            itemView.findViewById(R.id.rating_bar_person).setVisibility(View.GONE);
            itemView.findViewById(R.id.text_person_ratings_count).setVisibility(View.GONE);
        }

        void bindViewHolderItems(final User user) {
            mPersonName.setText(user.getFirstName() + " " + user.getLastName());

            if (user.getImageUrl() != null) {
                UiUtil.loadImageCircle(
                        mContext,
                        user.getImageUrl(),
                        R.drawable.img_profile_placeholder,
                        mPersonProfilePhoto,
                        user.getImageOrientation());
            } else {
                mPersonProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user carries its EventNetworking (sharing choices, favourite, note).
                    mContext.startActivity(ViewProfileActivity.newIntent(mContext, user));
                }
            });
        }
    }

    public NetworkingUsersAdapter(Context context, ArrayList<User> data) {
        mContext = context;
        this.data = data;
    }

    @Override
    public NetworkingUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false);
        return new NetworkingUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NetworkingUserViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Object[] getSections() {
        String[] sections = new String[SECTIONS.length()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = String.valueOf(SECTIONS.charAt(i));
        }
        return sections;
    }

    /**
     * First row whose first name starts with the section's letter (either case) or, when nobody
     * has that letter, with a later one, as AlphabetIndexer does; the last row if none follows.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < data.size(); i++) {
            if (sectionOf(data.get(i)) >= sectionIndex) {
                return i;
            }
        }
        return Math.max(0, data.size() - 1);
    }

    /**
     * Names without a letter initial fall in section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        return Math.max(0, sectionOf(data.get(position)));
    }

    /**
     * Index of the user's upper-cased initial in A to Z, or -1 for none.
     */
    private int sectionOf(User user) {
        String firstName = user.getFirstName();
        if (firstName == null || firstName.isEmpty()) {
            return -1;
        }
        return SECTIONS.indexOf(Character.toUpperCase(firstName.charAt(0)));
    }
}
