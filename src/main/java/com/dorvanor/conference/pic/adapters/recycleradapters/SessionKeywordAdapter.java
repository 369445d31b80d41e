/*
 * Shows conference sessions in a RecyclerView, narrowed to those whose keywords contain the
 * keyword given at construction. The constructor stores the master list and starts with the
 * filtered list pointing at that same list. If a keyword is given, it starts a Filter run;
 * publishResults then swaps in the result, refreshes the rows and reports the count to the
 * listener. Each row shows day and time, title, venue, speakers, a track tag coloured from the
 * event's tracks, and a join button for sessions not open to all. A join click is checked against
 * the master list for time conflicts and against the joining period before the session goes to the
 * listener.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.DateUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.Track;

import java.util.ArrayList;
import java.util.Date;

public class SessionKeywordAdapter extends RecyclerView.Adapter<SessionKeywordAdapter.TopicViewHolder> implements Filterable{

    private Context mContext;

    /**
     * Rows are drawn from this list, and positions passed to onBindViewHolder and
     * updateSessionAttendance index into it.
     */
    private ArrayList<Session> mSessionsFilteredList;
    /**
     * Holds the full session list, used for conflict checks on join clicks and as the source of
     * every filter run.
     */
    private ArrayList<Session> mSessionsMasterList;
    private ArrayList<Track> mEventTracksList;

    private String mKeyword;

    private SessionAdapterCallbacks mListener;

    private static final String TAG = "SessionKeywordAdapter";

    public SessionKeywordAdapter(Context context, ArrayList<Session> masterSessionList, String keyword, SessionAdapterCallbacks listener) {
        mContext = context;

        mSessionsMasterList = masterSessionList;
        // Both fields refer to one list object until a filter result replaces the filtered one, so
        // all sessions are shown before filtering finishes or when the keyword is null.
        mSessionsFilteredList = masterSessionList;
        // Tracks are read once here; later changes to the event's tracks are not seen by rows
        // bound afterwards.
        mEventTracksList = ConferenceApplication.getInstance().getEvent().getEventTracks();

        mKeyword = keyword;

        mListener = listener;

        // A null keyword skips filtering entirely and the listener is never told a count. An empty
        // keyword still runs the filter, which then returns the master list, so the count is the
        // master list's size.
        if (mKeyword != null){
            // Filter runs performFiltering on a background thread and publishResults on the UI
            // thread, so the rows change only after this constructor has returned.
            getFilter().filter(mKeyword, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    mListener.onFilterLoadingComplete(count);
                }
            });
        }
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {

        private ImageButton mViewSessionDetailsImageButton;
        private ImageButton mSessionJoinImageButton;

        private TextView mSessionTimeText;
        private TextView mSessionNameText;
        private TextView mSessionVenueText;
        private TextView mSessionSpeakerText;
        private TextView mSessionTagText;

        private ProgressBar mProgressBar;

        public TopicViewHolder(View itemView) {
            super(itemView);

            mSessionTimeText = (TextView) itemView.findViewById(R.id.text_session_time);
            mSessionNameText = (TextView) itemView.findViewById(R.id.text_session_name);
            mSessionVenueText = (TextView) itemView.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = (TextView) itemView.findViewById(R.id.text_session_speaker);
            mSessionTagText = (TextView) itemView.findViewById(R.id.text_session_tag);

            mViewSessionDetailsImageButton = (ImageButton) itemView.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = (ImageButton) itemView.findViewById(R.id.image_button_join_session);

            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);

        }

        public void bindViewHolderItems(final Session session) {

            // Remove progress bar
            mProgressBar.setVisibility(View.GONE);

            // Display session's day number and time based on user's local timezone of device
            if(session.getDayNumber() != null) {
                // The start timestamp is passed to Date as milliseconds since the epoch. For day
                // number 2 the text begins with "DAY 2 - ", followed by whatever DateUtil returns
                // for that instant.
                mSessionTimeText.setText("DAY " + session.getDayNumber() + " - " + DateUtil.retrieveDateInSystemTime(mContext, new Date(session.getStartTimestamp())));
            } else {
                // The text is cleared rather than left alone, so a recycled row does not keep
                // another session's time.
                mSessionTimeText.setText("");
            }
            mSessionNameText.setText(session.getTitle());
            mSessionVenueText.setText(session.getVenue());

            // Set Session Speakers, using stringbuilder to chain the names
            ArrayList<Speaker> speakerList = session.getSpeakers();

            // Every speaker here must have a non-null user object, because its first and last
            // names are read without a check.
            if (speakerList != null && !speakerList.isEmpty()) {

                mSessionSpeakerText.setVisibility(View.VISIBLE);

                StringBuilder stringBuilder = new StringBuilder();

                for (int i = 0; i < speakerList.size(); i++) {
                    Speaker speaker = speakerList.get(i);

                    // Only the last speaker has no trailing separator, so two speakers give "First
                    // Last, First Last".
                    if (i == speakerList.size() - 1) {
                        stringBuilder.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());
                    } else {
                        stringBuilder.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName() + ", ");
                    }
                }

                mSessionSpeakerText.setText(stringBuilder.toString());

            } else {
                mSessionSpeakerText.setVisibility(View.GONE);
            }


            // Get the appropriate track to determine category name; to be displayed in tag view
            if (session.getEventTrackId() != null) {

                // The tag is hidden first because the row may be recycled from a session whose tag
                // was shown.
                mSessionTagText.setVisibility(View.GONE);

                // Only the first track with a matching id sets and shows the tag. If none matches,
                // the tag stays hidden.
                for (Track track : mEventTracksList) { // Iterate through the existing tracks to get track colors

                    if (session.getEventTrackId().equals(track.getTrackId())) {

                        mSessionTagText.setText(track.getName());

                        // Assign specific color to the corresponding track
                        try {
                            // Color.parseColor throws on a string it cannot parse. The exception
                            // is caught, so the tag is still shown, but it keeps whatever
                            // background colour it had before.
                            mSessionTagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mSessionTagText.setVisibility(View.VISIBLE);
                        break;
                    }
                }

            } else {
                mSessionTagText.setVisibility(View.GONE);
            }

            if (!session.isOpenToAll()) {
                mSessionJoinImageButton.setVisibility(View.VISIBLE);
                // The selected state mirrors the stored joined flag and picks the drawable: the
                // unjoin image when joined and the join image otherwise.
                mSessionJoinImageButton.setSelected(session.isJoined());

                if (mSessionJoinImageButton.isSelected()) {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_unjoin_yellow));
                } else {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_join_purple));
                }

                // A new listener is set on every bind, so a click always refers to the session
                // currently bound to this row.
                mSessionJoinImageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Make sure the user hasn't joined a session that's happening in the same time frame.
                        if (!Session.isSessionConflict(session, mSessionsMasterList)) {

                            // Check if the session joining is still available.
                            if (!Session.isSessionJoiningPeriodExpired(session)) {

                                // Simply inform the parent so it handles the joining/un-joining.
                                mListener.onJoinButtonClicked(session);

                                // Display progress bar
                                mProgressBar.setVisibility(View.VISIBLE);
                            } else {

                                // The toast call is wrapped so that a failure to show it does not
                                // crash the click handler.
                                try {
                                    UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_session_joining_expired));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {

                            try {
                                UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_session_time_conflict));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                mSessionJoinImageButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_keyword, parent, false);

        TopicViewHolder topicViewHolder = new TopicViewHolder(view);

        return topicViewHolder;
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        // The progress bar shown after a join click stays visible until this row is bound again,
        // for example through notifyItemChanged in updateSessionAttendance.
        holder.bindViewHolderItems(mSessionsFilteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return mSessionsFilteredList.size();
    }

    public Filter getFilter() {
        // A fresh Filter is built on each call, so no filter state is kept between runs.
        return new Filter() {

            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // The constraint only decides whether to filter at all; the match itself always
                // uses mKeyword.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Session> tempFilteredList = new ArrayList<>();

                    // Keep only the sessions whose keywords contain the adapter's keyword.
                    for (Session session : mSessionsMasterList) {

                        // Sessions with null keywords are never included in a non-empty filter
                        // result.
                        if(session.getKeywords() != null){
                            if (session.getKeywords().contains(mKeyword)) {
                                tempFilteredList.add(session);
                            }
                        }
                    }

                    filterResults.values = tempFilteredList;
                    filterResults.count = tempFilteredList.size();

                } else {

                    Log.d(TAG, "Empty search constraint");

                    // For an empty or null constraint, the master list object itself becomes the
                    // filtered list rather than a copy.
                    filterResults.values = mSessionsMasterList;
                    filterResults.count = mSessionsMasterList.size();
                }

                return filterResults;
            }

            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // The unchecked cast holds because performFiltering only ever stores an ArrayList
                // of sessions in values.
                mSessionsFilteredList = (ArrayList<Session>) filterResults.values;

                Log.d(TAG, "Filtered results size: " + mSessionsFilteredList.size());

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only the filtered list is searched, and the loop stops at the first session whose id
     * matches. Each session's id must be non-null for equals to be called on it. The single-row
     * refresh rebinds that row, which also hides its progress bar.
     */
    public void updateSessionAttendance(String sessionId, boolean isJoined) {

        for (int i = 0; i < mSessionsFilteredList.size(); i++) {

            Session session = mSessionsFilteredList.get(i);

            if (session.getSessionId().equals(sessionId)) {

                session.setJoined(isJoined);

                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Only the master list is replaced. The rows still come from mSessionsFilteredList, which this
     * method leaves as it is, until a filter runs again.
     */
    public void updateSessionList(ArrayList<Session> masterSessionList) {

        mSessionsMasterList = masterSessionList;

        notifyDataSetChanged();
    }

    /**
     * onFilterLoadingComplete receives the result count from the constructor's filter run.
     * onJoinButtonClicked receives a session only after the conflict and expiry checks pass.
     */
    public interface SessionAdapterCallbacks {
        void onFilterLoadingComplete(int filterCount);
        void onJoinButtonClicked(Session session);
        void onSessionClicked(Session session);
    }
}
