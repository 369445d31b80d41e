/*
 * Lists event tracks as on/off switches between a header row and a footer row, which holds a
 * 'recommended' toggle and a reset button, and keeps a list of selected filter strings in step
 * with the switches. The list passed in as prefs is kept and changed in place: track IDs are added
 * or removed as switches flip, and the string "isRecommended" stands for the toggle. Each Track's
 * checked flag mirrors that list, so recycled rows can restore their switch state.
 * getFilterListString turns the list into a comma-separated string.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.models.Track;

import java.util.ArrayList;

/**
 * Adapter for the list of track filters, with a header item and a footer item
 * holding the 'recommended' toggle and the reset button.
 **/

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.TrackViewHolder> {
    private static final String TAG = FilterAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<Track> mTracks;
    private ArrayList<String> mUserSelectedFilters;
    /**
     * Initial state for the footer toggle, read when the footer holder is created and updated by
     * the toggle's listener.
     */
    private boolean mIsRecommendedOn;

    // View types for the items
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_TRACK = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Every track's checked flag is set from whether its ID is in prefs, replacing any earlier
     * flag.
     */
    public FilterAdapter(Context context, ArrayList<Track> data, ArrayList<String> prefs) {
        mContext = context;
        mUserSelectedFilters = prefs;

        Log.d(TAG, "Selected filters: " + mUserSelectedFilters.toString());

        // Set the checked status of each track
        for (Track track : data) {
            if (mUserSelectedFilters.contains(track.getTrackId())) {
                track.setChecked(true);
            } else {
                track.setChecked(false);
            }
        }
        mTracks = data;
        mIsRecommendedOn = mUserSelectedFilters.contains("isRecommended");
    }

    /**
     * Position 0 is the header, positions 1 through the track count are tracks, and the position
     * after them is the footer. With 3 tracks: 0 is the header, 1 to 3 are tracks, and 4 is the
     * footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (position <= mTracks.size()) {
            return VIEW_TYPE_TRACK;
        } else {
            return VIEW_TYPE_FOOTER;
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = layoutInflater.inflate(R.layout.item_tracks_header, parent, false);
                break;
            case VIEW_TYPE_TRACK:
                view = layoutInflater.inflate(R.layout.item_track, parent, false);
                break;
            case VIEW_TYPE_FOOTER:
                view = layoutInflater.inflate(R.layout.item_track_footer, parent, false);
                break;
            default:
                view = null;
                Log.w(TAG, "onCreateViewHolder: There's no implementation yet for view type " + viewType);
        }
        return new TrackViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                // Nothing to bind here.
                break;
            case VIEW_TYPE_TRACK:
                // Track rows are shifted by one for the header, so position 1 shows mTracks index
                // 0.
                holder.bindTrackViewHolderItems(mTracks.get(position - 1));
                break;
            case VIEW_TYPE_FOOTER:
                holder.bindFooterViewHolderItems();
                break;
            default:
                Log.w(TAG, "onBindViewHolder: There's no implementation yet for view type " + getItemViewType(position));
        }
    }

    @Override
    public int getItemCount() {
        // Total number of items: 1 header item, items for each track, and 1 footer item
        return mTracks.size() + 2;
    }

    /**
     * A comma follows every entry, the last one included: ["t1", "isRecommended"] gives
     * "t1,isRecommended,". An empty list gives an empty string.
     */
    public String getFilterListString() {
        StringBuilder filterListBuilder = new StringBuilder();
        for (String filter : mUserSelectedFilters) {
            filterListBuilder.append(filter + ",");
        }

        return filterListBuilder.toString();
    }

    /**
     * One holder class covers all three row kinds. Only the views of its own kind are looked up
     * and the others stay null, so the bind method called must match the holder's view type.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        private int mViewType;

        private ImageView mTrackIndicatorImage;
        private TextView mTrackName;
        private SwitchCompat mFilterTrackSwitch;
        private SwitchCompat mRecommendedSwitch;
        private Button mResetButton;

        TrackViewHolder(View itemView, int viewType) {
            super(itemView);
            mViewType = viewType;

            switch (mViewType) {
                case VIEW_TYPE_HEADER:
                    // Nothing to bind here.
                    break;
                case VIEW_TYPE_TRACK:
                    mTrackIndicatorImage = (ImageView) itemView.findViewById(R.id.image_track_indicator);
                    mTrackName = (TextView) itemView.findViewById(R.id.text_track_name);
                    mFilterTrackSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_filter_track);
                    break;
                case VIEW_TYPE_FOOTER:
                    mRecommendedSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_recommended_toggle);
                    // The toggle is set before any listener is attached, so this does not change
                    // the filter list.
                    mRecommendedSwitch.setChecked(mIsRecommendedOn);
                    mResetButton = (Button) itemView.findViewById(R.id.button_reset);
                    break;
                default:
                    Log.w(TAG, "Viewholder constructor: There's no implementation yet for view type " + getItemViewType());
            }
        }

        /**
         * Fresh listeners are attached on each bind, replacing earlier ones. The contains checks
         * keep "isRecommended" in the list at most once.
         */
        void bindFooterViewHolderItems() {
            mRecommendedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mIsRecommendedOn = isChecked;
                    if (mIsRecommendedOn) {
                        // Check first if the user selected filter list already contains the 'recommended' filter
                        if (!mUserSelectedFilters.contains("isRecommended")) {
                            mUserSelectedFilters.add("isRecommended");
                        }
                    } else {
                        // Check first if the user selected filter list already contains the 'recommended' filter
                        if (mUserSelectedFilters.contains("isRecommended")) {
                            mUserSelectedFilters.remove("isRecommended");
                        }
                    }
                }
            });
            mResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetAllFilter();
                }
            });
        }

        private void resetAllFilter() {
            // Clears the currently selected filters and refreshes the list
            mUserSelectedFilters.clear();
            for (Track track : mTracks) {
                track.setChecked(false);
            }
            // The list is already empty, so the toggle's listener, which runs here if the toggle
            // was on, finds nothing to remove. notifyDataSetChanged then rebinds the track rows so
            // their switches show unchecked.
            mRecommendedSwitch.setChecked(false);

            notifyDataSetChanged();
        }

        void bindTrackViewHolderItems(final Track track) {
            if (track.getColorCode() != null) {
                // Color.parseColor throws IllegalArgumentException for a code it cannot parse. A
                // null code clears any color filter the view already has.
                mTrackIndicatorImage.setColorFilter(Color.parseColor(track.getColorCode()));
            } else {
                mTrackIndicatorImage.clearColorFilter();
            }
            mTrackName.setText(track.getName());
            // Detach the listener of a previously bound track before restoring the state
            mFilterTrackSwitch.setOnCheckedChangeListener(null);
            // Without the detach above, this setChecked would run the previous track's listener
            // and change that track's flag and the filter list.
            mFilterTrackSwitch.setChecked(track.isChecked());
            mFilterTrackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps the track's flag in step with the switch, so the switch is restored
                    // correctly when the row is rebound after recycling.
                    track.setChecked(isChecked);
                    if (isChecked) {
                        // Check first if the user selected filter list already contains the track identifier
                        if (!mUserSelectedFilters.contains(track.getTrackId())) {
                            mUserSelectedFilters.add(track.getTrackId());
                        }
                    } else {
                        // Check first if the user selected filter list already contains the track identifier
                        if (mUserSelectedFilters.contains(track.getTrackId())) {
                            mUserSelectedFilters.remove(track.getTrackId());
                        }
                    }
                }
            });
        }
    }
}
