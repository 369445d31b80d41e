/*
 * Lists filter thumbnails in a RecyclerView and puts a "NONE" entry ahead of the supplied filters,
 * so position 0 means no filter. Tapping a row calls swipe. swipe reports the position to the
 * OnSwipe listener, stores it as the highlighted position and rebinds every row. bind then gives
 * the row at the highlighted position a white background and clears the background of every other
 * row. The NONE entry shows a bundled drawable, while each other filter loads its URL image
 * through the shared Picasso instance.
 */
package com.dorvanor.conference.pic.camera.filteradapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.camera.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterForegroundRecyclerAdapter extends RecyclerView.Adapter<FilterForegroundRecyclerAdapter.ViewHolder> {


    private List<Filter> mFilters;
    private Context mContext;
    private OnSwipe mOnSwipe;
    /**
     * Index of the highlighted row. It starts at 0, which is the NONE entry, and changes only
     * through swipe.
     */
    private int currentPosition = 0;

    public FilterForegroundRecyclerAdapter(Context context, OnSwipe onSwipe, List<Filter> filters) {
        mContext = context;
        mOnSwipe = onSwipe;
        // Builds a new list with NONE placed first, so n supplied filters give n+1 rows and the
        // caller's index i appears at position i+1.
        mFilters = new ArrayList<>(getFaceFilters(filters));
    }

    @Override
    public FilterForegroundRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_with_image, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FilterForegroundRecyclerAdapter.ViewHolder holder, int position) {
        holder.bind(mFilters.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageViewFilter;
        LinearLayout layoutBackground;

        public ViewHolder(View itemView) {
            super(itemView);

            layoutBackground = itemView.findViewById(R.id.linear_layout_background);
            imageViewFilter = itemView.findViewById(R.id.image_view_filter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // swipe rebinds all rows, so the row that was highlighted before loses its white
            // background and only the tapped row keeps one.
            swipe(getAdapterPosition());
            layoutBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_white));
        }

        public void bind(Filter filter) {

            // Rows are recycled, so the background is set on every bind; without the reset, a
            // reused view would keep an old highlight.
            if (currentPosition != getAdapterPosition()) {
                layoutBackground.setBackground(null);
            } else {
                layoutBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_white));
            }
            // Context.getDrawable exists only from API 21, so older versions use the Resources
            // call below. The two branches otherwise do the same work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The match is by name and ignores case, so the NONE entry from getFaceFilters
                // shows its bundled drawable instead of a URL image.
                if (filter.getName().equalsIgnoreCase("none")) {
                    imageViewFilter.setImageDrawable(mContext.getDrawable(filter.getDrawableDisplay()));
                } else {
                    // Clearing the image first stops a recycled view from showing the previous
                    // filter's picture while Picasso loads the new one.
                    imageViewFilter.setImageDrawable(null);
                    ConferenceApplication.sPicasso
                            .load(filter.getUrl())
                            .fit()
                            .into(imageViewFilter);

                }
            } else {
                if (filter.getName().equalsIgnoreCase("none")) {
                    imageViewFilter.setImageDrawable(mContext.getResources().getDrawable(filter.getDrawableDisplay()));
                } else {
                    imageViewFilter.setImageDrawable(null);
                    ConferenceApplication.sPicasso
                            .load(filter.getUrl())
                            .fit()
                            .into(imageViewFilter);
                }
            }
        }
    }

    /**
     * The order is: notify the listener, store currentPage as the highlighted row, then rebind
     * everything. currentPage counts rows in this adapter, with NONE at 0.
     */
    public void swipe(int currentPage) {
        mOnSwipe.swiped(currentPage);
        this.currentPosition = currentPage;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }

    public interface OnSwipe {
        void swiped(int currentPage);
    }

    private List<Filter> getFaceFilters(List<Filter> filters) {
        List<Filter> allFilters = new ArrayList<>();
        // The same NONE entry is built in FilterPagerAdapter, so both adapters give the same
        // indices when they are built from the same list.
        allFilters.add(new Filter(true, "NONE", R.drawable.btn_filter_none, R.drawable.img_transparent_placeholder));
        allFilters.addAll(filters);
        Log.e("TAG", "FACE FILTER SIZE: " + allFilters.size());
        return allFilters;
    }
}
