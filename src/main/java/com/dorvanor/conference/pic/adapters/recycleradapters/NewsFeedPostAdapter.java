/*
 * Holds the news feed posts and binds each one into an item_news_feed_posts row. Callers replace,
 * append, merge or remove posts through the data methods, and some of these post their refresh
 * through runOnUiThread. Each row shows the post's image and share icon, author, relative time,
 * text and like count, and hides flagged posts from everyone except their author. Tapping like
 * changes the row and the post's liked flag at once, then writes or deletes the signed-in user's
 * entry under the post in the event's likes node, and puts the old state back if that write fails.
 * Sharing needs both permission helpers to be set before the share icon is tapped.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.dorvanor.conference.pic.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedPostAdapter
        extends RecyclerView.Adapter<NewsFeedPostAdapter.NewsFeedPostViewHolder> {
    private static final String TAG = NewsFeedPostAdapter.class.getSimpleName();

    /**
     * Backing list for every row; setData swaps in a new copy, so a list obtained earlier from
     * getData stops tracking the adapter after that.
     */
    private List<NewsFeedPosts> data;
    /**
     * Must be an Activity, because several methods cast it to call runOnUiThread or
     * startActivityForResult.
     */
    private Context mContext;

    /**
     * Resolved once in the constructor for the current event; children are keyed by post key, then
     * by user uid.
     */
    private DatabaseReference eventLikesDatabaseReference;
    /**
     * Both must be set before a share tap, since the click handler calls isPermissionGranted on
     * each.
     */
    private PermissionUtil permissionUtilRead, permissionUtilWrite;

    public PermissionUtil getPermissionUtilWrite() {
        return permissionUtilWrite;
    }

    public void setPermissionUtilWrite(PermissionUtil permissionUtilWrite) {
        this.permissionUtilWrite = permissionUtilWrite;
    }

    public PermissionUtil getPermissionUtilRead() {
        return permissionUtilRead;
    }

    public void setPermissionUtilRead(PermissionUtil permissionUtilRead) {
        this.permissionUtilRead = permissionUtilRead;
    }

    public NewsFeedPostAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
        // Needs the application instance and its current event to exist when the adapter is built;
        // the event id is fixed for the adapter's lifetime.
        eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
    }

    public void setData(List<NewsFeedPosts> newsFeedPosts) {
        // Copying keeps later edits to the caller's list from changing rows behind the adapter's
        // back; the refresh goes through runOnUiThread, which runs at once when already on the UI
        // thread.
        data = new ArrayList<>(newsFeedPosts);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Merges an updated post by key, carrying over the author user and liked flag from the
     * existing entry, and its image URI only when that is non-null; for example, an old entry with
     * an image keeps it, while an old entry without one leaves the incoming URI as is. The loop
     * scans the whole list, so every entry with that key is replaced and refreshed.
     */
    public void changeData(NewsFeedPosts newsFeedPosts) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                newsFeedPosts.setAuthorUser(data.get(i).getAuthorUser());
                newsFeedPosts.setLiked(data.get(i).getLiked());
                if (data.get(i).getImageUri() != null) {
                    newsFeedPosts.setImageUri(data.get(i).getImageUri());
                }
                data.set(i, newsFeedPosts);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Refreshes directly rather than through runOnUiThread, so both addData overloads must be
     * called on the UI thread.
     */
    public void addData(List<NewsFeedPosts> newsFeedPosts) {
        data.addAll(newsFeedPosts);
        this.notifyDataSetChanged();
    }

    public void addData(NewsFeedPosts newsFeedPosts) {
        data.add(newsFeedPosts);
        this.notifyDataSetChanged();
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
     * Position must lie in 0..size-1, otherwise List.set throws IndexOutOfBoundsException.
     */
    public void changeData(NewsFeedPosts newsFeedPosts, int position) {
        data.set(position, newsFeedPosts);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int position) {
        data.remove(position);
        // notifyItemRemoved refreshes only the removed row, so the index must be the one just
        // removed.
        this.notifyItemRemoved(position);

    }

    public void removeData(NewsFeedPosts newsFeedPosts) {
        // Removes only the first post with a matching key; the break also matters because the
        // indices shift after remove.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                data.remove(i);
                this.notifyItemRemoved(i);
                break;
            }
        }
    }

    public List<NewsFeedPosts> getData() {
        return data;
    }

    @Override
    public NewsFeedPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_posts, parent, false);
        return new NewsFeedPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsFeedPostViewHolder holder, int position) {
        // Binding resets every view state and listener, because holders are recycled across posts.
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Inner rather than static so it can use the adapter's context, permission helpers and likes
     * reference.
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

        private ImageView imageViewShare;

        NewsFeedPostViewHolder(View itemView) {
            super(itemView);

            mProfilePhoto = itemView.findViewById(R.id.image_person_profile_photo);
            mProfileUserName = itemView.findViewById(R.id.textview_post_user_name);
            mPostTimestamp = itemView.findViewById(R.id.textview_post_timestamp);
            mPostContent = itemView.findViewById(R.id.textview_post_message);
            mImageViewContent = itemView.findViewById(R.id.image_post_photo);
            mLikeButton = itemView.findViewById(R.id.textview_post_like_button);
            mCommentButton = itemView.findViewById(R.id.textview_comment_button);
            mLikes = itemView.findViewById(R.id.textview_post_likes);
            layoutPostMain = itemView.findViewById(R.id.layout_post_main);
            imageViewShare = itemView.findViewById(R.id.image_news_feed_share);

        }

        void bindViewHolderItems(final NewsFeedPosts newsFeedPosts) {
            // Without an image, both the image and the share icon are hidden, so a recycled row
            // never shows the previous post's picture.
            if (newsFeedPosts.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);
                imageViewShare.setVisibility(View.VISIBLE);

                UiUtil.loadImageNewsFeedPost(mContext,
                        newsFeedPosts.getImageUri(),
                        R.drawable.img_placeholder_post,
                        mImageViewContent,
                        newsFeedPosts.getOrientation());

                imageViewShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If either permission is not granted the tap does nothing.
                        if (permissionUtilRead.isPermissionGranted() && permissionUtilWrite.isPermissionGranted()) {
                            // The drawing cache snapshots whatever the ImageView currently shows
                            // (the placeholder if loading has not finished) and passes it to
                            // UiUtil.getImageUri to get the stream URI.
                            mImageViewContent.buildDrawingCache();
                            Uri bmpUri = UiUtil.getImageUri(mContext, mImageViewContent.getDrawingCache());
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "#DigiconDX");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            shareIntent.setType("image/*");
                            // Lets the receiving app read the stream URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mContext.startActivity(Intent.createChooser(shareIntent, "Share via"));
                            // The cache is released only after the chooser has been started.
                            mImageViewContent.destroyDrawingCache();
                        }
                    }
                });

            } else {
                imageViewShare.setVisibility(View.GONE);
                mImageViewContent.setVisibility(View.GONE);
            }

            // A flagged post stays visible only to its author; for example, a flagged post by uid
            // A is visible to A, hidden from B, and hidden whenever there is no application
            // instance or signed-in user.
            if (newsFeedPosts.getFlagged()) {
                if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                    if (newsFeedPosts.getAuthorKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                        layoutPostMain.setVisibility(View.VISIBLE);
                    } else {
                        layoutPostMain.setVisibility(View.GONE);
                    }
                } else {
                    layoutPostMain.setVisibility(View.GONE);
                }
            } else {
                layoutPostMain.setVisibility(View.VISIBLE);
            }

            if (newsFeedPosts.getAuthorUser() != null) {
                String userNameText = newsFeedPosts.getAuthorUser().getFirstName() + " " + newsFeedPosts.getAuthorUser().getLastName();
                // Runs of tabs and line breaks become one space, so "Ann\n" plus " " plus "Lee"
                // shows as "Ann  Lee".
                mProfileUserName.setText(userNameText.replaceAll("[\\t\\n\\r]+", " "));

                if (newsFeedPosts.getAuthorUser().getImageUrl() != null) {
                    UiUtil.loadImageCircle(mContext,
                            newsFeedPosts.getAuthorUser().getImageUrl(),
                            R.drawable.img_profile_placeholder,
                            mProfilePhoto,
                            newsFeedPosts.getAuthorUser().getImageOrientation());
                } else {
                    // The placeholder is set explicitly so a recycled row does not keep the
                    // previous author's photo.
                    mProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
                }
            } else {
                mProfileUserName.setText("");
                mProfilePhoto.setImageResource(R.drawable.img_profile_placeholder);
            }

            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(newsFeedPosts.getTimestamp()));
            mPostContent.setText(newsFeedPosts.getContent());

            // The listener captures the post bound here and is replaced on every bind.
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

            // Opens the comment screen with request code 102; the result goes to the hosting
            // Activity's onActivityResult, not to this adapter.
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity) mContext).startActivityForResult(WriteCommentActivity.newIntent(mContext, newsFeedPosts), 102);
                }
            });

            // For example, a total of 1 shows "1 like", 3 shows "3 likes", and 0 shows the prompt
            // text.
            if (newsFeedPosts.getTotalLikes() > 0) {
                mLikes.setVisibility(View.VISIBLE);
                if (newsFeedPosts.getTotalLikes() > 1) {
                    mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
                } else {
                    mLikes.setText(newsFeedPosts.getTotalLikes() + " like");
                }


            } else {
                mLikes.setText("Be the first to like this post!");
            }


            // Opens the profile only when the author user is known; otherwise it shows a toast.
            mProfileUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newsFeedPosts.getAuthorUser() != null) {
                        mContext.startActivity(ViewProfileActivity.newIntent(mContext, newsFeedPosts.getAuthorUser()));
                    } else {
                        ToastUtil.makeToast(mContext, "Sorry, the user's profile cannot be processed");
                    }
                }
            });
        }

        /**
         * Toggles the like optimistically, updating the label, colour and liked flag before the
         * database write, while totalLikes itself is left unchanged. For example, unliking a post
         * with a total of 1 gives 1-1=0 and shows the prompt, and unliking one with a total of 3
         * shows "Loading likes".
         */
        void likeCommentFunction(final NewsFeedPosts newsFeedPosts) {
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


                // Setting the value to null deletes this user's like entry in the Realtime
                // Database; there must be a signed-in Firebase user, because its uid is read here
                // without a check.
                eventLikesDatabaseReference
                        .child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure, the liked flag, button text and colour are restored and a toast is shown.
                                e.printStackTrace();
                                newsFeedPosts.setLiked(true);
                                mLikeButton.setText("Liked");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                                ToastUtil.makeToast(mContext, "Sorry, an error occurred during unliking the post");

                            }
                        });

            } else {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                newsFeedPosts.setLiked(true);
                // For example, liking a post with a total of 0 gives 0+1>0, so "Loading likes" is
                // shown.
                if (newsFeedPosts.getTotalLikes() + 1 > 0) {
                    mLikes.setVisibility(View.VISIBLE);
                    mLikes.setText("Loading likes");
                } else {
                    mLikes.setText("Be the first to like this post!");
                }
                // Writing true under postKey/uid records the like for the current user.
                eventLikesDatabaseReference
                        .child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(true)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                // Reverts to the unliked state the same way the unlike branch
                                // restores the liked one; the likes count text stays as set above.
                                newsFeedPosts.setLiked(false);
                                mLikeButton.setText("Like");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                                ToastUtil.makeToast(mContext, "Sorry, an error occurred during liking the post");
                            }
                        });
            }
        }
    }
}
