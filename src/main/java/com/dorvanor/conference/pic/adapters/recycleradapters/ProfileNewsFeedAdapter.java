/*
 * Shows a list of news feed posts in a RecyclerView and lets the user like, unlike or comment on
 * each one. The list updaters change the shared data list and then notify the view: some notify
 * directly, and others post the notify call to the hosting Activity's UI thread. Each row's holder
 * binds one post and also handles its Like and Comment taps. A like writes true or null under the
 * current event's likes node, keyed first by post key and then by user uid. The context must be an
 * Activity, because several methods cast it to one.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class ProfileNewsFeedAdapter extends RecyclerView.Adapter<ProfileNewsFeedAdapter.NewsFeedPostViewHolder> {

    private static final String TAG = ProfileNewsFeedAdapter.class.getSimpleName();
    private Context mContext;
    private List<NewsFeedPosts> data;
    /**
     * Resolved once in the constructor from the event that is current at that moment; a later
     * change of event in the application is not seen by this adapter.
     */
    private DatabaseReference eventLikesDatabaseReference;


    public ProfileNewsFeedAdapter(Context mContext) {
        this.mContext = mContext;
        data = new ArrayList<>();
        // Requires the application to already hold an event; otherwise the chained getEventId()
        // call fails with a NullPointerException.
        eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
    }

    public void setData(List<NewsFeedPosts> newData) {
        // Copies the incoming list, so later changes to the caller's list do not change what the
        // adapter shows.
        data = new ArrayList<>(newData);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });;
    }

    /**
     * Replaces every entry whose key matches, because the loop has no break. It carries over the
     * old entry's author, liked flag and image URI. Example: if the old entry has an image URI and
     * the new one has null, the old URI is kept; if only the new one has a URI, the new URI stays.
     */
    public void changeData(NewsFeedPosts newsFeedPosts){
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                newsFeedPosts.setAuthorUser(data.get(i).getAuthorUser());
                newsFeedPosts.setLiked(data.get(i).getLiked());
                if (data.get(i).getImageUri() != null) {
                    newsFeedPosts.setImageUri(data.get(i).getImageUri());
                }
                data.set(i, newsFeedPosts);
                // Unlike setData, this notify runs on the caller's thread rather than being posted
                // to the UI thread.
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<NewsFeedPosts> moreData){
        data.addAll(moreData);
        // A full refresh, even though only appended rows changed.
        notifyDataSetChanged();
    }

    public void addData(NewsFeedPosts newsFeedPost) {
        data.add(newsFeedPost);
        notifyDataSetChanged();
    }

    public void clearData(){
        // The list is emptied at once, but the view is only told once the posted runnable runs on
        // the UI thread.
        data.clear();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });;
    }

    public void changeData(NewsFeedPosts newsFeedPostChanged, int position) {
        // An out-of-range position throws IndexOutOfBoundsException from List.set before any
        // notify is posted.
        data.set(position, newsFeedPostChanged);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });;
    }

    public void removeData(int position) {
        data.remove(position);
        // Rows after the removed one shift down by one index, which notifyItemRemoved lets the
        // RecyclerView animate.
        notifyItemRemoved(position);
    }

    public void removeData(NewsFeedPosts newsFeedPosts) {
        for (int i = 0; i < data.size(); i++) {
            // Only the first match is removed; the break also stops the loop from going on with
            // indices that shifted after the removal.
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                data.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public List<NewsFeedPosts> getData() {
        // Returns the live list, so a caller's changes to it bypass every notify call.
        return data;
    }

    @Override
    public NewsFeedPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_posts, parent, false);
        return new NewsFeedPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsFeedPostViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Non-static, so each holder uses the adapter's context and likes reference.
     */
    class NewsFeedPostViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfilePhoto;
        private TextView mProfileUserName;
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private ImageView mImageViewContent;
        private TextView mLikeButton;
        private TextView mCommentButton;
        private TextView mLikes;
        private LinearLayout layoutPostMain;

        NewsFeedPostViewHolder(View itemView) {
            super(itemView);
            mProfilePhoto = (ImageView) itemView.findViewById(R.id.image_person_profile_photo);
            mProfileUserName = (TextView) itemView.findViewById(R.id.textview_post_user_name);
            mPostTimestamp = (TextView) itemView.findViewById(R.id.textview_post_timestamp);
            mPostContent = (TextView) itemView.findViewById(R.id.textview_post_message);
            mImageViewContent = (ImageView) itemView.findViewById(R.id.image_post_photo);
            mLikeButton = (TextView) itemView.findViewById(R.id.textview_post_like_button);
            mCommentButton = (TextView) itemView.findViewById(R.id.textview_comment_button);
            mLikes = (TextView) itemView.findViewById(R.id.textview_post_likes);
            layoutPostMain = (LinearLayout) itemView.findViewById(R.id.layout_post_main);
        }

        /**
         * Views are recycled, so each visibility, text and image is set in both branches to clear
         * what an earlier post left behind.
         */
        void bindViewHolderItems(final NewsFeedPosts newsFeedPosts) {

            if (newsFeedPosts.getFlagged()){
                layoutPostMain.setVisibility(View.GONE);
            } else {
                layoutPostMain.setVisibility(View.VISIBLE);
            }

            if (newsFeedPosts.getAuthorUser() != null) {
                String mName = newsFeedPosts.getAuthorUser().getFirstName() + " " + newsFeedPosts.getAuthorUser().getLastName();
                // Runs of tabs, newlines or carriage returns become one space, but spaces are left
                // alone: first name "Ann\n" and last name "Lee" give "Ann\n Lee", then "Ann  Lee".
                mProfileUserName.setText(mName.replaceAll("[\\t\\n\\r]+"," "));
            }
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedPosts.getTimestamp()));
            mPostContent.setText(newsFeedPosts.getContent());
            // The listener is replaced on each bind, so a recycled row acts on the post it now
            // shows.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeCommentFunction(newsFeedPosts);
                }
            });
            if (newsFeedPosts.getLiked()) {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            } else {
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            }
            // The result comes back to the hosting Activity with request code 102.
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) mContext).startActivityForResult(WriteCommentActivity.newIntent(mContext, newsFeedPosts), 102);
                }
            });
            // handling the like field

            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");

            // Falls back to the placeholder when there is no author or no image URL.
            if (newsFeedPosts.getAuthorUser() != null && newsFeedPosts.getAuthorUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, newsFeedPosts.getAuthorUser().getImageUrl(),
                        R.drawable.img_profile_placeholder, mProfilePhoto,
                        newsFeedPosts.getAuthorUser().getImageOrientation());
            } else {
                mProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            // The post image is shown only when a URI exists; otherwise the view is hidden, so the
            // row collapses.
            if (newsFeedPosts.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);
                UiUtil.loadImageNewsFeedPost(mContext, newsFeedPosts.getImageUri(), R.drawable.img_placeholder_post,
                        mImageViewContent, newsFeedPosts.getOrientation());
            } else {
                mImageViewContent.setVisibility(View.GONE);
            }


        }

        /**
         * Updates the label, colour and liked flag before the database write finishes; on failure
         * the label, colour and liked flag are put back. The like total isn't changed here.
         */
        void likeCommentFunction(final NewsFeedPosts newsFeedPosts) {

            // Unlike branch. With a total of 3, 3 - 1 = 2 > 0, so the text shows "Loading likes";
            // with a total of 1 the result is 0, so the prompt to be first is shown instead.
            if (newsFeedPosts.getLiked()) {
                mLikeButton.setText("Like");
                if (newsFeedPosts.getTotalLikes() - 1 > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                newsFeedPosts.setLiked(false);
                // Writing null deletes this user's entry under the post. getFirebaseUser() must
                // return a user, or this line throws before the write starts.
                eventLikesDatabaseReference.child(newsFeedPosts.getNewsFeedKey()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).setValue(null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                // Restores the liked label, colour and flag. The likes-count text
                                // set above stays as it is.
                                mLikeButton.setText("Liked");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                                newsFeedPosts.setLiked(true);

                                ToastUtil.makeToast(mContext, "Sorry, an error occurred during unliking the post");
                            }
                        });

            } else {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                newsFeedPosts.setLiked(true);
                // This test holds for any total of 0 or more: a total of 0 gives 1, so "Loading
                // likes" is shown.
                if (newsFeedPosts.getTotalLikes() + 1 > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                // There is one entry per uid, so liking again only overwrites the same key instead
                // of adding a second like.
                eventLikesDatabaseReference.child(newsFeedPosts.getNewsFeedKey()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid()).setValue(true)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                mLikeButton.setText("Like");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                                newsFeedPosts.setLiked(false);

                                ToastUtil.makeToast(mContext, "Sorry, an error occurred during liking the post");
                            }
                        });
            }
        }
    }
}
