/*
 * Lists EventDocuments in a RecyclerView, one file name per row from item_document, and passes a
 * tap on a name to the DocumentsCallbacks listener given at construction. The data field is the
 * single source for getItemCount and binding. setData, setDataWithHeaders, clearData and the
 * indexed changeData post notifyDataSetChanged to the UI thread through the context cast to
 * Activity. addData, removeData and the key-based changeData notify directly, so they must be
 * called on the main thread.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.EventDocuments;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {

    /**
     * Held by reference from the constructor and returned as is by getData, so outside changes to
     * it show up on the next bind. setData and setDataWithHeaders replace it with a copy.
     */
    private ArrayList<EventDocuments> data;
    private DocumentsCallbacks mListener;
    private Context mContext;
    private static final String TAG = "DocumentsAdapter";


    public DocumentsAdapter(Context context, ArrayList<EventDocuments> data, DocumentsCallbacks listener) {
        mContext = context;
        this.data = data;
        mListener = listener;
    }

    public void setData(ArrayList<EventDocuments> data) {
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<EventDocuments> data, TreeSet<Integer> mSectionHeaders){
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Matches by key and replaces every item whose key equals the given one, notifying each
     * position. For example, if two rows share a key, both are replaced and both are redrawn. If
     * nothing matches, nothing changes.
     */
    public void changeData(EventDocuments eventDocuments) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getKey().equals(eventDocuments.getKey())) {
                data.set(i, eventDocuments);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<EventDocuments> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(EventDocuments eventDocuments) {
        this.data.add(eventDocuments);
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
     * Replaces by position. An index outside 0..size-1 throws from ArrayList.set before any
     * notification is posted.
     */
    public void changeData(EventDocuments eventDocuments, int index) {
        data.set(index, eventDocuments);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Item-level notification lets RecyclerView animate the removal. Every later row shifts down
     * by one index, so stored positions past this one become stale.
     */
    public void removeData(int index) {
        data.remove(index);
        notifyItemRemoved(index);
    }

    public ArrayList<EventDocuments> getData() {
        return data;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public interface DocumentsCallbacks {
        void onDocumentDownloadRequested(EventDocuments eventDocuments);
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {

        TextView textViewDocumentName;


        DocumentViewHolder(View itemView) {
            super(itemView);

            textViewDocumentName = (TextView) itemView.findViewById(R.id.textview_file_name);
        }

        void bindViewHolderItems(final EventDocuments eventDocuments) {
            textViewDocumentName.setText(eventDocuments.getName());
            // The listener receives the item captured at bind time, so a recycled row reports the
            // document it currently shows, not an earlier one.
            textViewDocumentName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDocumentDownloadRequested(eventDocuments);
                }
            });
        }
    }
}
