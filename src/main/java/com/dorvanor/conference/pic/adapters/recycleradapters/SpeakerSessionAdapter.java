/*
 * Shows conference sessions in a RecyclerView, one item_session row per Session, and passes taps
 * on a row's details button to a SessionAdapterCallbacks listener. The adapter holds the session
 * list and the track list. Each bind searches the track list for the session's track to label and
 * colour the row's tag. updateSessionList swaps in a copy of a new list and redraws every row. On
 * each bind the start time is formatted but its view is hidden, and the join button is hidden too.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.DateUtil;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.Track;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

public class SpeakerSessionAdapter extends RecyclerView.Adapter<SpeakerSessionAdapter.TopicViewHolder> {

    private static final String TAG = SpeakerSessionAdapter.class.getSimpleName();

    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionFilterType {
    }

    public static final String FILTER_MY_AGENDA = "My Agenda";
    public static final String FILTER_SCHEDULE = "Schedule";

    private Context mContext;
    private String mFilterType;
    /**
     * Backs every row: position n binds element n. The constructor keeps the caller's list by
     * reference, so changes the caller makes to it show once the adapter is notified;
     * updateSessionList stores a copy instead.
     */
    private ArrayList<Session> mSessionsMasterList;
    /**
     * Searched on every bind for the track whose id equals the session's event track id.
     */
    private ArrayList<Track> mEventTracksList;
    private SessionAdapterCallbacks mListener;

    /**
     * Stores the session list, track list and listener by reference, without copying them.
     */
    public SpeakerSessionAdapter(Context context, ArrayList<Session> sessions, ArrayList<Track> tracks, @Nullable @SessionFilterType String filterType, SessionAdapterCallbacks listener) {
        Log.d(TAG, "Sessions: " + sessions);
        this.mContext = context;
        this.mSessionsMasterList = sessions;
        this.mEventTracksList = tracks;
        this.mListener = listener;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_session, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        holder.bindViewHolderItems(mSessionsMasterList.get(position));
    }

    @Override
    public int getItemCount() {
        return mSessionsMasterList.size();
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {

        private TextView mSessionTimeText;
        private TextView mSessionNameText;
        private TextView mSessionVenueText;
        private TextView mSessionSpeakerText;
        private TextView mSessionTagText;
        private ImageButton mViewSessionDetailsImageButton;
        private ImageButton mSessionJoinImageButton;

        public TopicViewHolder(View itemView) {
            super(itemView);
            mSessionTimeText = (TextView) itemView.findViewById(R.id.text_session_time);
            mSessionNameText = (TextView) itemView.findViewById(R.id.text_session_name);
            mSessionVenueText = (TextView) itemView.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = (TextView) itemView.findViewById(R.id.text_session_speaker);
            mSessionTagText = (TextView) itemView.findViewById(R.id.text_session_tag);
            mViewSessionDetailsImageButton = (ImageButton) itemView.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = (ImageButton) itemView.findViewById(R.id.image_button_join_session);
        }

        /**
         * Fills one row from a session. Each view whose visibility depends on the data is set in
         * both cases, because a recycled holder still carries the state of the session it showed
         * before.
         */
        public void bindViewHolderItems(final Session session) {

            String time = DateUtil.retrieveDateInSystemTime(mContext, new Date(session.getStartTimestamp()));
            mSessionTimeText.setText(time);
            mSessionTimeText.setVisibility(View.GONE);

            mSessionNameText.setText(session.getTitle());
            mSessionVenueText.setText(session.getVenue());

            ArrayList<Speaker> speakers = session.getSpeakers();
            // A null or empty speaker list hides the speaker line. Otherwise the names are joined
            // as first name, space, last name, with ", " between entries and none after the last.
            // For example, two speakers give "Ann Lee, Bo Kim".
            if (speakers != null && !speakers.isEmpty()) {
                mSessionSpeakerText.setVisibility(View.VISIBLE);

                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < speakers.size(); i++) {
                    Speaker speaker = speakers.get(i);
                    if (i == speakers.size() - 1) {
                        builder.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());
                    } else {
                        builder.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName() + ", ");
                    }
                }

                mSessionSpeakerText.setText(builder.toString());

            } else {
                mSessionSpeakerText.setVisibility(View.GONE);
            }

            // The tag starts hidden and is shown only when a track with an equal id is found, and
            // the loop stops at the first match. A session with no track id, or with no matching
            // track, shows no tag.
            if (session.getEventTrackId() != null) {
                mSessionTagText.setVisibility(View.GONE);

                for (Track track : mEventTracksList) {

                    if (session.getEventTrackId().equals(track.getTrackId())) {
                        mSessionTagText.setVisibility(View.VISIBLE);
                        mSessionTagText.setText(track.getName());
                        // Color.parseColor throws on a null colour code or one in a form it does
                        // not accept, such as "#FFF"; the tag then keeps its background.
                        try {
                            mSessionTagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else {
                mSessionTagText.setVisibility(View.GONE);
            }

            mViewSessionDetailsImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a session that is ratable, or that has a description containing more
                    // than whitespace, reaches the listener. A non-ratable session with a null or
                    // blank description ignores the tap.
                    if (session.isRatable() || (!session.isRatable() && session.getDescription() != null && !session.getDescription().trim().isEmpty())) {
                        mListener.onSessionClicked(session);
                    }
                }
            });

            mSessionJoinImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the given list so later changes to it do not reach the rows, then redraws all rows.
     * notifyDataSetChanged is called directly here, so this has to run on the main thread.
     */
    public void updateSessionList(final ArrayList<Session> sessionList) {
        this.mSessionsMasterList = new ArrayList<>(sessionList);
        notifyDataSetChanged();
    }

    /**
     * Receives the session whose details button was tapped, but only after it passes the check in
     * bindViewHolderItems.
     */
    public interface SessionAdapterCallbacks {
        void onSessionClicked(Session session);
    }
}
