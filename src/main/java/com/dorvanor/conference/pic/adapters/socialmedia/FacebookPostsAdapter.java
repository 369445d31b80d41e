/*
 * Supplies a RecyclerView with Facebook posts, showing each post's text and how long ago it was
 * created. Callers replace, append, clear or remove posts through the mutators, and each mutator
 * sends the matching RecyclerView notification so rows are rebound. onCreateViewHolder inflates a
 * row, its ViewHolder caches the two TextViews, and onBindViewHolder fills them from the post at
 * that position. getData hands back the adapter's own list, so edits made through it are not
 * announced to the RecyclerView.
 */
package com.dorvanor.conference.pic.adapters.socialmedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;
import com.dorvanor.conference.pic.socialmediamodels.FacebookPosts;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class FacebookPostsAdapter extends RecyclerView.Adapter<FacebookPostsAdapter.ViewHolder> {
    private LayoutInflater inflater;
    List<FacebookPosts> data;
    private Context mContext;
    private ProgressDialog progressDialog;

    public FacebookPostsAdapter(Context context){
        inflater = LayoutInflater.from(context);
        mContext = context;
        data = new ArrayList<>();

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void setData(List<FacebookPosts> d){
        // Copies into a fresh ArrayList, so later changes to the caller's list do not reach the
        // rows, and the add, clear and remove methods work even if the caller passed a fixed-size
        // list.
        this.data = new ArrayList<>(d);
        notifyDataSetChanged();
    }

    public void addData(List<FacebookPosts> d){
        this.data.addAll(d);
        notifyDataSetChanged();
    }

    public void addData(FacebookPosts d){
        this.data.add(d);
        notifyDataSetChanged();
    }

    public void clearData(){
        this.data.clear();
        notifyDataSetChanged();
    }

    public void removeData(int position){
        // Removes by index and shifts later posts up by one; notifyItemRemoved lets only that row
        // animate out. An index outside 0..size-1 throws IndexOutOfBoundsException.
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    public List<FacebookPosts> getData(){
        return this.data;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView textViewMessage;
        TextView textViewTimestamp;

        public ViewHolder(View itemView){
            super(itemView);

            textViewMessage = (TextView)itemView.findViewById(R.id.textview_message);
            textViewTimestamp = (TextView)itemView.findViewById(R.id.textview_timestamp);
        }
    }
    @Override
    public FacebookPostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_facebook_posts, parent, false);

        return new FacebookPostsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FacebookPostsAdapter.ViewHolder holder, int position) {
        // The message text wins when it is non-empty, the story is the fallback, and a fixed
        // placeholder covers posts with neither; both getters must return non-null strings, since
        // length() is called on them.
        FacebookPosts item = data.get(position);

        //Data assignment
        if(item.getPostMessage().length() > 0)
            holder.textViewMessage.setText(item.getPostMessage());
        else if(item.getPostStory().length() > 0)
            holder.textViewMessage.setText(item.getPostStory());
        else
            holder.textViewMessage.setText("No Post Message Found");


        // Expects the created time as a date, a literal 'T', a time and an offset such as +0000;
        // text in any other shape makes parse throw DateTimeParseException, which is not caught
        // here.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
        ZonedDateTime zdt = ZonedDateTime.parse(item.getCreatedTime(), dtf);

        holder.textViewTimestamp.setText(DateFormatUtil.timeSince(zdt));
    }

    @Override
    public int getItemCount() {
        if(data != null)
            return data.size();
        else
            return 0;
    }
}
