/*
 * Supplies a RecyclerView with Instagram posts, each row showing the author's photo, an optional
 * full name, username, relative timestamp, caption, and either an image or an inline video. The
 * list mutators notify the RecyclerView after each change, and onBindViewHolder hands the post to
 * ViewHolder.bindViewHolder. That method resets every view it touches, because holders are reused
 * across positions. For videos it wires a prepare listener and a touch listener that share
 * pausePosition: a tap on a playing video pauses it and records the offset, and the next tap
 * reloads the video and seeks back once prepared.
 */
package com.dorvanor.conference.pic.adapters.socialmedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.instagram.InstagramPosts;

import java.util.ArrayList;
import java.util.List;

public class InstagramPostsAdapter extends RecyclerView.Adapter<InstagramPostsAdapter.ViewHolder> {
    private static final String TAG = "InstagramPostsAdapter";

    private LayoutInflater inflater;
    List<InstagramPosts> data;
    private Context mContext;

    public InstagramPostsAdapter(Context context){
        inflater = LayoutInflater.from(context);
        mContext = context;
        data = new ArrayList<>();
    }

    public void setData(List<InstagramPosts> d){
        this.data = new ArrayList<>(d);
        notifyDataSetChanged();
    }

    public void addData(List<InstagramPosts> d){
        this.data.addAll(d);
        notifyDataSetChanged();
    }

    public void addData(InstagramPosts d){
        this.data.add(d);
        notifyDataSetChanged();
    }

    public void clearData(){
        this.data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int position){
        // Removes by index and animates only that row; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    public List<InstagramPosts> getData(){
        return this.data;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageViewProfilePhoto;
        private TextView textViewUsername;
        private TextView textViewFullName;
        private TextView textViewTimestamp;
        private TextView textViewCaption;
        private ImageView imageViewImageAttached;
        private VideoView videoviewVideoAttached;
        private ProgressBar progressBarMedia;

        private static final int MEDIA_START = 1;
        private static final int MEDIA_RESUME = 2;
        private static final int MEDIA_PAUSE = 3;
        /**
         * Playback offset in milliseconds, saved when the user pauses; onPrepared seeks to it and
         * then sets it back to 0, and 0 means play from the beginning.
         */
        private int pausePosition;

        public ViewHolder(View itemView){
            super(itemView);

            imageViewProfilePhoto = (ImageView) itemView.findViewById(R.id.imageview_profile_picture);
            textViewFullName = (TextView) itemView.findViewById(R.id.textview_user_full_name);
            textViewUsername = (TextView) itemView.findViewById(R.id.textview_username);
            textViewTimestamp = (TextView) itemView.findViewById(R.id.textview_timestamp);
            textViewCaption = (TextView) itemView.findViewById(R.id.textview_caption);
            imageViewImageAttached = (ImageView) itemView.findViewById(R.id.imageview_image_attached);
            videoviewVideoAttached = (VideoView) itemView.findViewById(R.id.videoview_video_attached);
            progressBarMedia = (ProgressBar) itemView.findViewById(R.id.progress_bar_media);

            // Registered once per holder rather than once per bind, so it acts on whatever video
            // the holder currently shows.
            videoviewVideoAttached.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Video clicked");
                    videoviewVideoAttached.requestFocus();
                    videoviewVideoAttached.start();
                }
            });
        }

        /**
         * Called from onBindViewHolder for each position; the post's getters used below must
         * return non-null values, since trim, equals and Long.valueOf are applied to them.
         */
        public void bindViewHolder(InstagramPosts item){
            //Profile Photo
            UiUtil.loadImageCircle(mContext, item.getPostProfilePhotoUrl(), R.drawable.img_profile_placeholder, imageViewProfilePhoto);

            //Fullname
            if(!item.getPostFullname().trim().isEmpty()) {
                // Visibility is set on both branches because a recycled holder may have hidden
                // this view for an earlier post whose name was blank or only spaces.
                textViewFullName.setVisibility(View.VISIBLE);
                textViewFullName.setText(item.getPostFullname());
            }
            else
                textViewFullName.setVisibility(View.GONE);

            //Username
            textViewUsername.setText(item.getPostUsername());

            Log.d(TAG, "Timestamp: " + item.getCreatedTime());
            // The created time is read as a string of whole seconds since the epoch and multiplied
            // by 1000 as a long, because getRelativeTimeSpanString takes milliseconds; for example
            // "120" becomes 120000. A non-numeric string throws NumberFormatException.
            textViewTimestamp.setText(DateUtils.getRelativeTimeSpanString(mContext, Long.valueOf(item.getCreatedTime()) * 1000));

            //Caption
            textViewCaption.setText(item.getCaptionText());

            // Any type other than "image" is handled as a video, so each branch must hide the
            // other branch's media view.
            if(item.getPostType().equals("image")){
                progressBarMedia.setVisibility(View.GONE);
                videoviewVideoAttached.setVisibility(View.GONE);
                imageViewImageAttached.setVisibility(View.VISIBLE);
                UiUtil.loadImageCenterInside(mContext, item.getStandardPhotoUrl(), R.drawable.img_placeholder_activity_area, imageViewImageAttached);
            }
            else{
                imageViewImageAttached.setVisibility(View.GONE);
                videoviewVideoAttached.setVisibility(View.VISIBLE);
                // Cleared so that a reused holder does not seek the new video to an offset saved
                // from the previous one.
                pausePosition = 0;

                //Prepare video
                Log.d(TAG, "Video url: " + item.getStandardVideoUrl());
                videoviewVideoAttached.setVideoURI(Uri.parse(item.getStandardVideoUrl()));
                // Runs each time the video finishes loading, both after setVideoURI and after a
                // resume from the touch listener. That is why the spinner is hidden and a saved
                // offset is restored here, before playback starts.
                videoviewVideoAttached.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "Video is prepared");
                        progressBarMedia.setVisibility(View.GONE);
                        Log.d(TAG, "Pause position: " + pausePosition);
                        if(pausePosition > 0) {
                            videoviewVideoAttached.seekTo(pausePosition);
                            pausePosition = 0;
                        }
                        videoviewVideoAttached.start();
                    }
                });

                videoviewVideoAttached.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN toggles playback, so one tap gives one toggle rather
                        // than one per event in the gesture.
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            if(!videoviewVideoAttached.isPlaying()) {
                                Log.d(TAG, "Video resumed");
                                progressBarMedia.setVisibility(View.VISIBLE);
                                // VideoView.resume reopens the video, so the spinner stays visible
                                // until onPrepared fires, seeks to pausePosition and starts
                                // playing.
                                videoviewVideoAttached.resume();
                            }
                            else{
                                Log.d(TAG, "Video paused");
                                videoviewVideoAttached.pause();
                                // Saved in milliseconds for onPrepared to seek to after the next
                                // resume.
                                pausePosition = videoviewVideoAttached.getCurrentPosition();
                            }
                        }
                        // Returning true consumes every touch, including the ones not acted on, so
                        // the view's own touch handling does not run.
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public InstagramPostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = inflater.inflate(R.layout.item_instagram_post, parent, false);

        return new InstagramPostsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InstagramPostsAdapter.ViewHolder holder, int position){
        InstagramPosts item = data.get(position);

        //Bind viewholder
        holder.bindViewHolder(item);
    }

    @Override
    public int getItemCount(){
        if(data != null)
            return data.size();
        else
            return 0;
    }
}
