/*
 * Holds conference notifications and binds each one into an item_notification row showing its
 * message and relative time. The data methods follow the same pattern as the news feed adapter:
 * some post their refresh through runOnUiThread and others refresh directly. A row that is not a
 * push notification opens the comment screen for its related post when tapped; push rows have no
 * click action.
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
import android.widget.TextView;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.models.ConferenceNotifications;
import com.dorvanor.conference.pic.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<NotificationsRecyclerAdapter.NotificationsViewHolder> {
    private static final String TAG = NotificationsRecyclerAdapter.class.getSimpleName();

    /**
     * Must be an Activity, because it is cast for runOnUiThread and startActivity.
     */
    private Context mContext;
    private List<ConferenceNotifications> data;

    public NotificationsRecyclerAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    public void setData(List<ConferenceNotifications> conferenceNotifications) {
        // Copies the caller's list and refreshes through runOnUiThread.
        data = new ArrayList<>(conferenceNotifications);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addData(List<ConferenceNotifications> conferenceNotifications) {
        // Refreshes directly, so both addData overloads must run on the UI thread.
        data.addAll(conferenceNotifications);
        this.notifyDataSetChanged();
    }

    public void addData(ConferenceNotifications conferenceNotifications) {
        data.add(conferenceNotifications);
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

    public void removeData(int position) {
        // Position must lie in 0..size-1, otherwise List.remove throws.
        data.remove(position);
        this.notifyItemRemoved(position);
    }

    public List<ConferenceNotifications> getData() {
        return data;
    }

    @Override
    public NotificationsRecyclerAdapter.NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationsRecyclerAdapter.NotificationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationsViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Inner so it can reach the adapter's context.
     */
    class NotificationsViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfilePhoto;
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private LinearLayout layoutPostMain;
        private ImageView imageViewNotfi;

        NotificationsViewHolder(View itemView) {
            super(itemView);

            mProfilePhoto = itemView.findViewById(R.id.image_person_profile_photo);
            mPostTimestamp = itemView.findViewById(R.id.textview_notification_timestamp);
            mPostContent = itemView.findViewById(R.id.textview_notification_message);

            layoutPostMain = itemView.findViewById(R.id.layout_post_main);
            imageViewNotfi = itemView.findViewById(R.id.image_notification_circle);

        }

        void bindViewHolderItems(final ConferenceNotifications conferenceNotifications) {
            // Only non-push rows get a click handler; push rows clear it, because a recycled
            // holder may still carry one from an earlier bind.
            if (!conferenceNotifications.getPushNotif()) {
                layoutPostMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a minimal post from the notification's post id; its author fields
                        // come from the current user, not from the notification, and stay unset
                        // when there is no application instance or current user.
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts();
                        newsFeedPosts.setNewsFeedKey(conferenceNotifications.getPostId());

                        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getCurrentUser() != null) {
                            newsFeedPosts.setAuthorUser(ConferenceApplication.getInstance().getCurrentUser());
                            newsFeedPosts.setAuthorKey(ConferenceApplication.getInstance().getCurrentUser().getUserKey());
                        }

                        ((Activity) mContext).startActivity(WriteCommentActivity.newIntent(mContext, newsFeedPosts));
                    }
                });

            } else {
                layoutPostMain.setOnClickListener(null);
            }
            // Timestamp and message are set on every bind, whatever the notification type.
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(conferenceNotifications.getConferenceNotificationTimestamp()));
            mPostContent.setText(conferenceNotifications.getConferenceNotificationMessage());
        }
    }
}
