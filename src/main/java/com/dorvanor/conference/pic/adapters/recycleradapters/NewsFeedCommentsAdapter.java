/*
 * Shows the comments on a news feed post as rows with the author's photo, the author's name, a
 * timestamp and the comment text. The adapter keeps its own list of NewsFeedComments, and callers
 * replace, append, edit or remove entries through its methods. Whole-list replacement and clearing
 * post notifyDataSetChanged through the Activity's runOnUiThread, while the other mutators notify
 * on the calling thread. Author data is held on each comment, and the keyed update carries it over
 * from the row being replaced, so a refreshed comment keeps its author.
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

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.NewsFeedComments;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedCommentsAdapter extends RecyclerView.Adapter<NewsFeedCommentsAdapter.NewsFeedCommentsViewHolder> {

    private static final String TAG = NewsFeedCommentsAdapter.class.getSimpleName();

    /**
     * Must be an Activity, because several methods cast it to call runOnUiThread. It is also used
     * to load author photos.
     */
    private Context mContext;

    private List<NewsFeedComments> data;

    public NewsFeedCommentsAdapter(Context mContext) {
        this.mContext = mContext;
        this.data = new ArrayList<>();
    }

    // Allows the activity to set all the data of the array when they are retrieved
    public void setData(List<NewsFeedComments> data) {
        // Copies into a new ArrayList, so later addData and removeData calls change only the
        // adapter's own list and not the caller's.
        this.data = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Finds rows by comment key. For each match, the author user already on that row is copied
     * onto the incoming comment before it replaces the row, and then only that row is refreshed.
     * With no match, the list is left as it is.
     */
    public void changeData(NewsFeedComments newsFeedComments) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCommentKey().equals(newsFeedComments.getCommentKey())) {
                newsFeedComments.setCommentAuthorUser(data.get(i).getCommentAuthorUser());
                data.set(i, newsFeedComments);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Appends in order and notifies on the calling thread.
     */
    public void addData(List<NewsFeedComments> newdata) {
        this.data.addAll(newdata);
        notifyDataSetChanged();
    }

    public void addData(NewsFeedComments newsFeedComments) {
        this.data.add(newsFeedComments);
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
     * Replaces by index, not by key, so the author is not carried over as it is in the keyed
     * changeData. The whole list is then redrawn on the UI thread.
     */
    public void changeData(NewsFeedComments data, final int position) {
        this.data.set(position, data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes by index, which must be in range, and shifts later comments up by one.
     */
    public void removeData(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list; edits made through it are not announced to the RecyclerView.
     */
    public List<NewsFeedComments> getData(){
        return data;
    }

    @Override
    public NewsFeedCommentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_comment, parent, false);
        return new NewsFeedCommentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsFeedCommentsViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NewsFeedCommentsViewHolder extends RecyclerView.ViewHolder {
        private TextView mProfileUserName;
        private TextView mPostTimestamp;
        private TextView mPostContent;

        private ImageView mImageView;

        NewsFeedCommentsViewHolder(View view) {
            super(view);

            mProfileUserName = (TextView) view.findViewById(R.id.textview_comment_username);
            mPostTimestamp = (TextView) view.findViewById(R.id.textview_comment_timestamp);
            mPostContent = (TextView) view.findViewById(R.id.textview_comment_content);

            mImageView = (ImageView) view.findViewById(R.id.image_person_profile_photo);
        }

        void bindViewHolderItems(NewsFeedComments newsFeedComments) {
            // The photo falls back to the placeholder when either the author or the author's image
            // URL is null.
            if (newsFeedComments.getCommentAuthorUser() != null && newsFeedComments.getCommentAuthorUser().getImageUrl() != null)  {
                UiUtil.loadImageCircle(mContext, newsFeedComments.getCommentAuthorUser().getImageUrl(), R.drawable.img_profile_placeholder, mImageView, newsFeedComments.getCommentAuthorUser().getImageOrientation());
            } else {
                mImageView.setImageResource(R.drawable.img_profile_placeholder);
            }

            // The name is set only when an author is present. Each run of tabs or line breaks
            // becomes a single space, so a first name containing a tab, such as "Ann Marie", with
            // last name "Lee" shows as "Ann Marie Lee".
            if (newsFeedComments.getCommentAuthorUser() != null) {
                String userName = newsFeedComments.getCommentAuthorUser().getFirstName() + " " + newsFeedComments.getCommentAuthorUser().getLastName();
                mProfileUserName.setText(userName.replaceAll("[\\t\\n\\r]+", " "));
            }
            // The comment's timestamp is converted to a long and formatted by
            // DateFormatUtil.timeSinceSeconds.
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedComments.getCommentTimestamp().longValue()));
            mPostContent.setText(newsFeedComments.getComment());
        }
    }

}
