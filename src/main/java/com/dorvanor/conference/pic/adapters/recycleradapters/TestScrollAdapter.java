/*
 * Shows an index strip of keys, such as letters, built from a map of key to list position and
 * sorted by key. Tapping a key scrolls a separate list to the mapped position. Each map entry
 * becomes an IndexScrollerModel, and the list is sorted after bulk loads. The scroll target is a
 * LinearLayoutManager supplied later through setReferenceManager. Example: the map {B=5, A=0}
 * gives rows A then B, and tapping B brings item 5 of the other list to the top.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.IndexScrollerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

public class TestScrollAdapter extends RecyclerView.Adapter<TestScrollAdapter.NetworkingViewHolder> {

    private static final String TAG = TestScrollAdapter.class.getSimpleName();

    /**
     * Rows in display order. The list is kept sorted by key after the constructor, setData and
     * addData(HashMap), but addData(String, int) appends to the end without sorting.
     */
    private List<IndexScrollerModel> data;
    private Context mContext;

    /**
     * Layout manager of the list being indexed. Until it is set, taps on a key do nothing.
     */
    private LinearLayoutManager referenceManager;

    /**
     * Sorts rows by key in natural String order, so uppercase letters come before lowercase. A
     * null model or a null key compares as equal to anything. A ConcurrentModificationException
     * from the sort is printed instead of propagating.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(data, new Comparator<IndexScrollerModel>() {
                @Override
                public int compare(IndexScrollerModel indexScrollerModel, IndexScrollerModel other) {
                    if (indexScrollerModel != null && other != null) {
                        if (indexScrollerModel.getKey() != null && other.getKey() != null) {
                            return indexScrollerModel.getKey().compareTo(other.getKey());
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per map entry in the map's iteration order, then sorts. The map itself is not
     * kept.
     */
    public TestScrollAdapter(final Context context, final HashMap<String, Integer> data) {

        this.mContext = context;
        this.data = new ArrayList<>();

        for (String key : data.keySet()) {
            IndexScrollerModel model = new IndexScrollerModel(key, data.get(key));
            this.data.add(model);
        }

        sortAlphabetically();

    }

    /**
     * Rebuilds the rows from a new map and posts the refresh through runOnUiThread, which requires
     * the context to be an Activity.
     */
    public void setData(final HashMap<String, Integer> data) {

        this.data = new ArrayList<>();

        for (String key : data.keySet()) {
            IndexScrollerModel model = new IndexScrollerModel(key, data.get(key));
            this.data.add(model);
        }

        sortAlphabetically();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds entries without removing existing rows, so a key already present appears twice. The
     * whole list is then re-sorted and redrawn.
     */
    public void addData(final HashMap<String, Integer> data) {
        for (String key : data.keySet()) {
            IndexScrollerModel model = new IndexScrollerModel(key, data.get(key));
            this.data.add(model);
        }

        sortAlphabetically();

        notifyDataSetChanged();
    }

    public void addData(final String key, final int position) {
        IndexScrollerModel indexScrollerModel = new IndexScrollerModel(key, position);
        this.data.add(indexScrollerModel);
        notifyDataSetChanged();
    }

    public void clearData() {
        this.data.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * position must be a valid index. Only that row is animated out.
     */
    public void removeData(final int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    public void setReferenceManager(final LinearLayoutManager referenceManager) {
        this.referenceManager = referenceManager;
    }

    public List<IndexScrollerModel> getData() {
        return data;
    }

    public IndexScrollerModel getSpecificData(int position) {
        return this.data.get(position);
    }

    @Override
    public NetworkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alphabet_layout, parent, false);
        return new NetworkingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NetworkingViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NetworkingViewHolder extends RecyclerView.ViewHolder {

        TextView textViewAlphabet;

        NetworkingViewHolder(View view) {
            super(view);
            textViewAlphabet = (TextView) view.findViewById(R.id.tv_word);
        }

        void bindViewHolderItems(final IndexScrollerModel indexScrollerModel) {

            textViewAlphabet.setText(indexScrollerModel.getKey());
            textViewAlphabet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored position may be null. Offset 0 aligns the target item with the
                    // top edge of the list.
                    if (referenceManager != null && indexScrollerModel.getPos() != null) {
                        referenceManager.scrollToPositionWithOffset(indexScrollerModel.getPos(), 0);
                    }
                }
            });
        }
    }

}
