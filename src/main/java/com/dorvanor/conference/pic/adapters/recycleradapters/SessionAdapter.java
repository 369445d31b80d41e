/*
 * Backs a RecyclerView list of conference sessions by keeping a master list of sessions and a
 * filtered list that is actually shown. The Filter from getFilter picks sessions from the master
 * list according to the constraint string. The schedule rules use the user's saved filters and
 * chosen keywords, while the agenda rule keeps joined and open-to-all sessions. The result is
 * published as the new shown list. TopicViewHolder binds each row's time, speakers, track tag and
 * buttons, and passes clicks to the SessionAdapterCallbacks listener. updateSessionAttendance then
 * updates or removes the affected row, depending on the filter type given at construction.
 */
package com.dorvanor.conference.pic.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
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
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DateUtil;
import com.dorvanor.conference.pic.helpers.UiUtil;
import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.models.Track;
import com.dorvanor.conference.pic.models.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Callers narrow the list with getFilter().filter(...) using one of the two constants below; they
 * are the only constraint texts with a selection rule.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.TopicViewHolder> implements Filterable
{
    private static final String TAG = "SessionAdapter";

    /**
     * StringDef with SOURCE retention limits annotated strings to the two constants during lint
     * checks only; nothing of it remains at runtime.
     */
    @StringDef({
            FILTER_SCHEDULE,
            FILTER_MY_AGENDA
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionFilterType
    {}
    //End of SessionFilterType

    public static final String FILTER_SCHEDULE = "Schedule";
    /**
     * Both constants are matched as switch cases, against the constraint in performFiltering and
     * against mFilterType in updateSessionAttendance.
     */
    public static final String FILTER_MY_AGENDA = "My Agenda";

    private Context                 mContext;
    /**
     * Rows currently shown; onBindViewHolder, getItemCount, updateSessionAttendance and the time
     * grouping in bindViewHolderItems all read this list, and publishResults replaces it.
     */
    private ArrayList<Session>      mSessionsFilteredList;
    /**
     * Source list that every filter pass reads and that the join button's conflict check compares
     * against; only the constructor and updateSessionList assign it.
     */
    private ArrayList<Session>      mSessionsMasterList;
    private SessionAdapterCallbacks mListener;
    /**
     * Searched by track id when a row's tag label and colour are bound.
     */
    private ArrayList<Track>        mEventTracksList;
    /**
     * May be null; outside of log messages it only decides how updateSessionAttendance treats an
     * updated row.
     */
    private String                  mFilterType;

    public SessionAdapter(Context context,
                          ArrayList<Session> sessionList,
                          ArrayList<Track> eventTracksList,
                          @Nullable String filterType,
                          SessionAdapterCallbacks listener)
    {
        Log.d(TAG, "Sessions: " + sessionList);
        mContext = context;
        mSessionsFilteredList = sessionList;
        // Both fields start as the same list object, so a removal through the shown list also
        // appears in the master list until a filter pass publishes a different list.
        mSessionsMasterList = sessionList;      //Holds the original data source
        mEventTracksList = eventTracksList;
        mFilterType = filterType;
        mListener = listener;
    }
    //End of SessionAdapter

    @Override
    public Filter getFilter()
    {
        // A new Filter is built on each call; Android runs performFiltering on a worker thread and
        // publishResults on the main thread.
        Filter filter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                ArrayList<Session> filteredResults = null;
                // A null or empty constraint skips every rule and publishes the master list as it
                // is.
                if (constraint != null && constraint.length() != 0)
                {
                    filteredResults = new ArrayList<>();
                    Log.i(TAG, "Filtering for: " + mFilterType);
                    // The constraint text picks the rule set; any other text reaches the default
                    // case and publishes an empty list, since filteredResults was just created
                    // empty.
                    switch (constraint.toString())
                    {
                        case FILTER_SCHEDULE:
                        {
                            // Saved filter strings are compared with session track ids and with
                            // the marker "isRecommended"; when none are saved, the whole master
                            // list is published.
                            ArrayList<String> userFilters = ConstantsHelper.getPrefsUserSelectedFilters(mContext);
                            if(userFilters.size() > 0)
                            {
                                boolean recommendedFilterIsChecked = userFilters.contains("isRecommended");
                                // The current user's chosen keywords supply the ids that make a
                                // session count as recommended.
                                User user = ConferenceApplication.getInstance().getCurrentUser();
                                Log.d("FilterTest", "Interested keywords: " + user.getChosenKeywords().toString());
                                Log.d("FilterTest", "Masterlist size: " + mSessionsMasterList.size());
                                for (Session session : mSessionsMasterList)
                                {
                                    Log.d("FilterTest", "Session keywords: " + session.getKeywords());
                                    // Track match and keyword match are worked out for each
                                    // session first; the branch chain below then decides which of
                                    // them counts.
                                    boolean isTrackFoundInFilters = userFilters.contains(session.getEventTrackId());
                                    boolean isKeywordFoundInSession = false;
                                    if(session.getKeywords() != null && !session.getKeywords().isEmpty())
                                    {
                                        // The session's keyword collection holds keyword ids, so
                                        // it is tested against each checked chosen keyword's id.
                                        // The first hit is enough.
                                        for(Keyword keyword : user.getChosenKeywords())
                                        {
                                            Log.d("FilterTest", "Session with keyword: " + session.toString());
                                            if(keyword.isChecked() && session.getKeywords().contains(keyword.getKeywordId()))
                                            {
                                                isKeywordFoundInSession = true;
                                                break;
                                            }
                                            //End of if
                                        }
                                        //End of for
                                    }
                                    else
                                    {
                                        Log.w("FilterTest", "No keywords for session: " + session.getSessionId());
                                    }
                                    //End of if-else

                                    if(session.isOpenToAll())
                                    {
                                        // Open-to-all sessions are kept whatever filters are
                                        // saved.
                                        Log.d("FilterTest", "A - " + session.getSessionId());
                                        filteredResults.add(session);
                                    }
                                    else if(recommendedFilterIsChecked && userFilters.size() > 1)
                                    {
                                        // Recommended plus at least one other saved filter needs
                                        // both a track match and a keyword match. Example: with
                                        // filters ["isRecommended","T1"], a session on T1 with a
                                        // checked chosen keyword is kept, while one on T1 without
                                        // such a keyword and one on T2 with it are dropped.
                                        Log.d("FilterTest", "B - " + session.getSessionId());
                                        if(isTrackFoundInFilters && isKeywordFoundInSession)
                                        {
                                            filteredResults.add(session);
                                        }
                                        //End of if
                                    }
                                    else if(recommendedFilterIsChecked)
                                    {
                                        // Recommended is the only saved filter here, so the
                                        // keyword match alone decides.
                                        Log.d("FilterTest", "C - " + session.getSessionId());
                                        if(isKeywordFoundInSession)
                                        {
                                            Log.d("FilterTest", "C-1");
                                            filteredResults.add(session);
                                        }
                                        //End of if
                                    }
                                    else if(userFilters.size() > 0)
                                    {
                                        // Reached only when every saved filter is a
                                        // non-recommended one, so the track match alone decides.
                                        Log.d("FilterTest", "D - " + session.getSessionId());
                                        if(isTrackFoundInFilters)
                                        {
                                            filteredResults.add(session);
                                        }
                                        //End of inner-if
                                    }
                                    //End of if
                                }
                                //End of for
                            }
                            else
                            {
                                // The master list object itself is published, so the shown list
                                // shares it again.
                                filteredResults = mSessionsMasterList;
                            }
                            //End of if-else
                            Log.d(TAG, "Filtered results data: " + filteredResults.toString());
                        }
                        break;
                        case FILTER_MY_AGENDA:
                        {
                            // My Agenda ignores saved filters and keywords.
                            for (Session session : mSessionsMasterList)
                            {
                                //Add all the sessions that are joined and openToAll
                                if (session.isJoined() || session.isOpenToAll())
                                {
                                    filteredResults.add(session);
                                }
                                //End of if
                            }
                            //End of for
                        }
                        break;
                        default:
                        {
                            Log.w(TAG, "No implementation yet for filter type: " + constraint.toString());
                        }
                        //End of default
                    }
                    //End of switch
                    filterResults.values = filteredResults;
                    filterResults.count = filteredResults.size();
                }
                else
                {
                    Log.d(TAG, "Empty search constraint");
                    //Return the complete unfiltered model
                    filteredResults = mSessionsMasterList;
                    filterResults.values = filteredResults;
                    filterResults.count = filteredResults.size();
                }
                //End of if-else

                return filterResults;
            }
            //End of performFiltering

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // The cast holds because every branch of performFiltering stores an ArrayList of
                // sessions; notifyDataSetChanged rebinds all rows because the whole list may have
                // changed.
                mSessionsFilteredList = (ArrayList<Session>)results.values;
                Log.d(TAG, "Filtered results size: " + mSessionsFilteredList.size());
                notifyDataSetChanged();
            }
            //End of publishResults
        };
        //End of Filter

        return filter;
    }
    //End of getFilter

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with the parent for layout params but not attached; RecyclerView attaches the
        // row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session, parent, false);
        TopicViewHolder holder = new TopicViewHolder(view);
        return holder;
    }
    //End of onCreateViewHolder

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position)
    {
        // Position indexes the shown list, the same list whose size getItemCount reports.
        holder.bindViewHolderItems(mSessionsFilteredList.get(position));
    }
    //End of onBindViewHolder

    @Override
    public int getItemCount()
    {
        return mSessionsFilteredList.size();
    }
    //End of getItemCount

    /**
     * Updates the joined state of a session in the displayed list
     *
     * @param sessionId
     * @param isJoin
     */
    public void updateSessionAttendance(String sessionId, boolean isJoin)
    {
        // Scans only the shown list and stops at the first session with a matching id; a session
        // that is not shown is left untouched.
        for (int i = 0; i < mSessionsFilteredList.size(); i++)
        {
            Session sessionToUpdate = mSessionsFilteredList.get(i);
            if (sessionToUpdate.getSessionId().equals(sessionId))
            {
                Log.d(TAG, isJoin + " session: " + sessionId.toString());
                // Filtered lists hold the same Session objects as the master list, so the joined
                // flag read by My Agenda filtering and by later binds changes there as well.
                sessionToUpdate.setJoined(isJoin);
                // String.valueOf turns a null filter type into the text "null", which no case
                // matches, so a null type reaches the default case instead of throwing in the
                // switch.
                switch (String.valueOf(mFilterType))
                {
                    case FILTER_MY_AGENDA:
                    {
                        if (!isJoin)
                        {
                            // On My Agenda an unjoined session no longer belongs, so its row is
                            // taken out of the shown list.
                            mSessionsFilteredList.remove(i);
                            notifyItemRemoved(i);
                            if(mSessionsFilteredList.size() > 0)
                            {
                                // The row that moved up into position i now follows a different
                                // session, so it is rebound to recompute whether its start time is
                                // shown.
                                notifyItemChanged(i);
                            }
                            //End of if
                        }
                        //End of if
                    }
                    break;

                    default:
                    {
                        Log.w(TAG, "No implementation yet for filter type: " + mFilterType);
                        // Rebinding refreshes the join button's selected image and hides the
                        // progress bar shown by the join click.
                        notifyItemChanged(i);
                    }
                    break;
                }
                //End of switch
                break;
            }
            //End of outer-if
        }
        //End of for
    }
    //End of updateSessionAttendance

    public void updateSessionList(ArrayList<Session> sessionList)
    {
        // Only the master list is replaced; rows still come from the shown list, so new sessions
        // appear once a filter pass publishes them.
        mSessionsMasterList = sessionList;
        notifyDataSetChanged();
    }
    //End of updateSessionList

    public interface SessionAdapterCallbacks
    {
        /**
         * Called from a row's details button, which is enabled only for ratable sessions or ones
         * with a non-blank description.
         */
        void onSessionClicked(Session session);

        /**
         * Called only after the join button's conflict and joining-period checks pass;
         * updateSessionAttendance later rebinds the row, which hides the progress bar shown on the
         * click.
         */
        void onJoinButtonClicked(Session session);
    }
    //End of SessionAdapterCallbacks

    /**
     * INNER CLASS
     */
    class TopicViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Views are looked up once per holder in the constructor and reused on every bind.
         */
        private TextView    mSessionTimeText;
        private TextView    mSessionNameText;
        private TextView    mSessionVenueText;
        private TextView    mSessionSpeakerText;
        private TextView    mSessionTagText;
        /**
         * Layout background of the tag label, kept as constant state so a fresh copy can be
         * restored when a row that once took a track colour is rebound to a track without a colour
         * code.
         */
        private Drawable.ConstantState mDefaultTagBackgroundState;

        private ImageButton mViewSessionDetailsImageButton;
        private ImageButton mSessionJoinImageButton;
        private ProgressBar mProgressBar;

        //Constructor
        public TopicViewHolder(View itemView)
        {
            super(itemView);

            mSessionTimeText = (TextView) itemView.findViewById(R.id.text_session_time);
            mSessionNameText = (TextView) itemView.findViewById(R.id.text_session_name);
            mSessionVenueText = (TextView) itemView.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = (TextView) itemView.findViewById(R.id.text_session_speaker);
            mSessionTagText = (TextView) itemView.findViewById(R.id.text_session_tag);
            Drawable defaultTagBackground = mSessionTagText.getBackground();
            // Null when the layout gives the tag no background; restoring then clears the
            // background.
            mDefaultTagBackgroundState = defaultTagBackground != null ? defaultTagBackground.getConstantState() : null;

            mViewSessionDetailsImageButton = (ImageButton) itemView.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = (ImageButton) itemView.findViewById(R.id.image_button_join_session);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
        //End of TopicViewHolder constructor

        public void bindViewHolderItems(final Session session)
        {
            // Every view's text and visibility is set on each bind because the holder may be
            // recycled from another session.
            String sessionStartTime = DateUtil.retrieveDateInSystemTime(mContext, new Date(session.getStartTimestamp()));
            mSessionTimeText.setText(sessionStartTime);
            mProgressBar.setVisibility(View.GONE);

            // The start time is shown only on the first row of a run with equal formatted times.
            // Example: rows at 09:00, 09:00 and 10:30 show the time on the first and third rows
            // only. Formatted strings are compared, so timestamps that format the same are
            // grouped.
            if(getAdapterPosition() > 0)
            {
                Session previousSession = mSessionsFilteredList.get(getAdapterPosition() - 1);
                String previousSessionStartTime = DateUtil.retrieveDateInSystemTime(mContext, new Date(previousSession.getStartTimestamp()));
                if(sessionStartTime.equals(previousSessionStartTime))
                {
                    mSessionTimeText.setVisibility(View.GONE);
                }
                else
                {
                    mSessionTimeText.setVisibility(View.VISIBLE);
                }
                //End of if
            }
            else
            {
                mSessionTimeText.setVisibility(View.VISIBLE);
            }
            //End of if-else

            mSessionNameText.setText(session.getTitle());
            mSessionVenueText.setText(session.getVenue());

            ArrayList<Speaker> speakerList = session.getSpeakers();
            if(speakerList != null && !speakerList.isEmpty())
            {
                mSessionSpeakerText.setVisibility(View.VISIBLE);
                // Names are joined with ", " after every speaker but the last; speakers with no
                // user object are skipped.
                StringBuilder speakerString = new StringBuilder();
                for (int i = 0; i < speakerList.size(); i++)
                {
                    Speaker speaker = speakerList.get(i);
                    if (i == speakerList.size() - 1)
                    {
                        if (speaker != null && speaker.getSpeakerUserObject() != null)
                        {
                            speakerString.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());
                        }
                    }
                    else
                    {
                        if (speaker != null && speaker.getSpeakerUserObject() != null)
                        {
                            speakerString.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName() + ", ");
                        }
                    }
                    //End of if-else
                }
                //End of for
                mSessionSpeakerText.setText(speakerString.toString());
            }
            else
            {
                mSessionSpeakerText.setVisibility(View.GONE);
            }
            //End of if-else

            if(session.getEventTrackId() != null)
            {
                // Hidden first, so a track id with no entry in mEventTracksList leaves no stale
                // label from a recycled row; the first matching track wins.
                mSessionTagText.setVisibility(View.GONE);
                for (Track track : mEventTracksList)
                {
                    if (session.getEventTrackId().equals(track.getTrackId()))
                    {
                        mSessionTagText.setVisibility(View.VISIBLE);
                        mSessionTagText.setText(track.getName());
                        if (track.getColorCode() != null)
                        {
                            // Color.parseColor throws IllegalArgumentException for a string it
                            // cannot parse, such as "#FFF"; the tag then keeps its background.
                            try
                            {
                                mSessionTagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            //End of try-catch
                        }
                        else
                        {
                            // A track without a colour code gets a new drawable from the saved
                            // state, undoing any colour set while the row showed another session.
                            ViewCompat.setBackground(mSessionTagText, mDefaultTagBackgroundState != null ? mDefaultTagBackgroundState.newDrawable() : null);
                        }
                        //End of if
                        break;
                    }
                    //End of if
                }
                //End of for
            }
            else
            {
                mSessionTagText.setVisibility(View.GONE);
            }
            //End of if-else

            if(!session.isRatable() && (session.getDescription() == null || session.getDescription().trim().isEmpty()))
            {
                // Details are unavailable when the session can neither be rated nor has a
                // non-blank description.
                mViewSessionDetailsImageButton.setEnabled(false);
            }
            else
            {
                mViewSessionDetailsImageButton.setEnabled(true);
                mViewSessionDetailsImageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mListener.onSessionClicked(session);
                    }
                });
            }
            //End of if-else

            if(!session.isOpenToAll())
            {
                // The selected state mirrors the joined flag and picks the unjoin or join image;
                // open-to-all sessions need no joining and hide the button.
                mSessionJoinImageButton.setVisibility(View.VISIBLE);
                mSessionJoinImageButton.setSelected(session.isJoined());
                if (mSessionJoinImageButton.isSelected())
                {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_unjoin_yellow));
                }
                else
                {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_join_purple));
                }
                //End of if

                mSessionJoinImageButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The conflict check uses the master list, so sessions hidden by the
                        // current filter still count.
                        boolean hasSessionConflict = Session.isSessionConflict(session, mSessionsMasterList);
                        if(!hasSessionConflict)
                        {
                            // A session whose joining period has expired gets a toast instead of a
                            // listener call.
                            boolean isJoiningTimeLocked = Session.isSessionJoiningPeriodExpired(session);
                            if(!isJoiningTimeLocked)
                            {
                                mListener.onJoinButtonClicked(session);
                                // The progress bar stays visible until the row is bound again, for
                                // example by updateSessionAttendance.
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // Any exception from showing the toast is caught and printed, so
                                // it does not leave the click handler.
                                try
                                {
                                    UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_session_joining_expired));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                //End of try-catch
                            }
                            //End of if-else
                        }
                        else
                        {
                            // Same handling as the expired-period toast: an exception from showing
                            // it is caught and printed.
                            try
                            {
                                UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_session_time_conflict));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            //End of try-catch
                        }
                        //End of if-else
                    }
                    //End of onClick
                });
                //End of setOnClickListener
            }
            else
            {
                mSessionJoinImageButton.setVisibility(View.GONE);
            }
            //End of if-else
        }
        //End of bindViewHolderItems
    }
    //End of TopicViewHolder
}
//End of SessionAdapter
