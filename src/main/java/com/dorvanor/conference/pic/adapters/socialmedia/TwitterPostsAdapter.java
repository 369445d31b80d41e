/*
 * Supplies a RecyclerView with tweets from the Twitter SDK, rendering each one as a
 * CompactTweetView built at bind time and placed inside a LinearLayout container in the row. The
 * mutators replace, append, clear or remove tweets and notify the RecyclerView. getData returns
 * the adapter's own list, so edits made through it go unannounced.
 */
package com.dorvanor.conference.pic.adapters.socialmedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import java.util.ArrayList;
import java.util.List;

public class TwitterPostsAdapter extends RecyclerView.Adapter<TwitterPostsAdapter.ViewHolder> {
    private LayoutInflater inflater;
    List<Tweet> data;
    private Context mContext;
    private ProgressDialog progressDialog;

    public TwitterPostsAdapter(Context context){
        inflater = LayoutInflater.from(context);
        mContext = context;
        data = new ArrayList<>();

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void setData(List<Tweet> d){
        // Copies into a fresh ArrayList so that the caller's list and this one change
        // independently.
        this.data = new ArrayList<>(d);
        notifyDataSetChanged();
    }

    public void addData(List<Tweet> d){
        this.data.addAll(d);
        notifyDataSetChanged();
    }

    public void addData(Tweet d){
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

    public List<Tweet> getData(){
        return this.data;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView textViewUser;
        TextView textViewMessage;
        TextView textViewTimestamp;
        ImageView imageViewTwitterImage;
        LinearLayout tweetView;

        public ViewHolder(View itemView){
            super(itemView);

            // Only the container is looked up; the tweet's content comes from the view that
            // onBindViewHolder adds to it.
            tweetView = (LinearLayout)itemView.findViewById(R.id.tweet_view);
        }
    }

    @Override
    public TwitterPostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_twitter_posts, parent, false);

        return new TwitterPostsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TwitterPostsAdapter.ViewHolder holder, int position) {
        Tweet item = data.get(position);

        // A new view is built for every bind in the light tweet style, with the action buttons
        // turned off so rows show the tweet without its controls.
        CompactTweetView tweetView = new CompactTweetView(mContext, item, R.style.tw__TweetLightStyle);
        tweetView.setTweetActionsEnabled(false);
        // Recycled holders still contain the previously bound tweet
        holder.tweetView.removeAllViews();
        // After the clear above, the container holds exactly this one tweet view.
        holder.tweetView.addView(tweetView);
    }

    @Override
    public int getItemCount() {
        if(data != null)
            return data.size();
        else
            return 0;
    }
}
