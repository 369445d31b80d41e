/*
 * Binds users from a list to the shared person row and sets only the name text. No click handling
 * or indexing is added.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;

/**
 * Plain list of first names, the user column of TestNetworkingFragment's index scrolling test.
 */
public class TestNetworkingUserAdapter extends RecyclerView.Adapter<TestNetworkingUserAdapter.UserViewHolder> {

    private Context mContext;
    /**
     * Held by reference. Changes to the caller's list show only after the adapter is notified.
     */
    private ArrayList<User> data;

    class UserViewHolder extends RecyclerView.ViewHolder {

        private TextView mPersonName;

        UserViewHolder(View itemView) {
            super(itemView);
            mPersonName = (TextView) itemView.findViewById(R.id.text_person_name);
        }
    }

    public TestNetworkingUserAdapter(Context context, ArrayList<User> data) {
        mContext = context;
        this.data = data;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_person, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Only the first name is set. The photo and rating views keep their layout defaults.
        holder.mPersonName.setText(data.get(position).getFirstName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
