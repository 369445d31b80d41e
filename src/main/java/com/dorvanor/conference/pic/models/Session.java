package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.dorvanor.conference.pic.helpers.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Session implements Parcelable{
    /**
     * Database keys. Each getter and its setter carry the same key, so reading and writing a
     * session use one name.
     */
    public static final String SESSION_TITLE = "title";
    public static final String SESSION_START_TIMESTAMP = "start_timestamp";
    public static final String SESSION_END_TIMESTAMP = "end_timestamp";
    public static final String SESSION_AVERAGE_RATING = "average_rating";
    public static final String SESSION_TOTAL_REVIEWS = "ratings_count";
    public static final String SESSION_EVENT_SPEAKER_ID = "speaker_ids";
    public static final String SESSION_TRACK_ID = "track_id";
    public static final String SESSION_MAX_SEATS = "max_seats";
    public static final String SESSION_CURRENT_SEATS = "current_seats";
    public static final String SESSION_IS_OPEN_TO_ALL = "is_open_to_all";
    public static final String SESSION_SHOW_TIME_IN_APP = "show_time_in_app";

    public static final String SESSION_RESERVED_SEATS = "reserved_seats";


    public static final String SESSION_IS_RATABLE  ="is_ratable";

    private static final String TAG = "Session";

    private String sessionId;
    private String title;
    private String description;
    private String venue;
    private long startTimestamp;
    private long endTimestamp;
    private boolean isRatable;
    private boolean showTimeInApp;
    private double averageRating;
    private int totalReviews;
    /**
     * This field has no getter or setter, so it travels only through the parcel and toString. The
     * Firebase speaker ids arrive in eventSpeakerIdsList under SESSION_EVENT_SPEAKER_ID.
     */
    private ArrayList<String> eventSpeakerId;
    private String eventTrackId;

    //Session restriction parameters
    private int maxSeats;
    private int currentSeats;
    private int reservedSeats;
    private boolean isOpenToAll;
    private HashMap<String,Boolean> eventSpeakerIdsList;

    //For UI
    private Integer dayNumber;
    private ArrayList<String> keywords;

    private boolean isJoined;

    //Speaker objects
    private ArrayList<Speaker> speakers;

    /**
     * Excluded, so the id is never taken from or stored as a child property. Callers set it
     * themselves.
     */
    @Exclude
    public String getSessionId() {
        return sessionId;
    }

    @Exclude
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @PropertyName(SESSION_TITLE)
    public String getTitle() {
        return title;
    }

    @PropertyName(SESSION_TITLE)
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    @PropertyName(SESSION_START_TIMESTAMP)
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @PropertyName(SESSION_START_TIMESTAMP)
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @PropertyName(SESSION_END_TIMESTAMP)
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @PropertyName(SESSION_END_TIMESTAMP)
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @PropertyName(SESSION_IS_RATABLE)
    public boolean isRatable() {
        return isRatable;
    }

    @PropertyName(SESSION_IS_RATABLE)
    public void setRatable(boolean ratable) {
        isRatable = ratable;
    }

    @PropertyName(SESSION_SHOW_TIME_IN_APP)
    public boolean isShowTimeInApp() {
        return showTimeInApp;
    }

    @PropertyName(SESSION_SHOW_TIME_IN_APP)
    public void setShowTimeInApp(boolean showTimeInApp) {
        this.showTimeInApp = showTimeInApp;
    }

    @PropertyName(SESSION_AVERAGE_RATING)
    public double getAverageRating() {
        return averageRating;
    }
    @PropertyName(SESSION_AVERAGE_RATING)
    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }
    @PropertyName(SESSION_TOTAL_REVIEWS)
    public int getTotalReviews() {
        return totalReviews;
    }
    @PropertyName(SESSION_TOTAL_REVIEWS)
    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    @PropertyName(SESSION_TRACK_ID)
    public String getEventTrackId() {
        return eventTrackId;
    }

    @PropertyName(SESSION_TRACK_ID)
    public void setEventTrackId(String eventTrackId) {
        this.eventTrackId = eventTrackId;
    }

    @PropertyName(SESSION_EVENT_SPEAKER_ID)
    public HashMap<String, Boolean> getEventSpeakerIdsList() {
        return eventSpeakerIdsList;
    }

    @PropertyName(SESSION_EVENT_SPEAKER_ID)
    public void setEventSpeakerIdsList(HashMap<String, Boolean> eventSpeakerIdsList) {
        this.eventSpeakerIdsList = eventSpeakerIdsList;
    }

    @PropertyName(SESSION_MAX_SEATS)
    public int getMaxSeats() {
        return maxSeats;
    }

    @PropertyName(SESSION_MAX_SEATS)
    public void setMaxSeats(int maxSeats) {
        this.maxSeats = maxSeats;
    }

    @PropertyName(SESSION_CURRENT_SEATS)
    public int getCurrentSeats() {
        return currentSeats;
    }

    @PropertyName(SESSION_CURRENT_SEATS)
    public void setCurrentSeats(int currentSeats) {
        this.currentSeats = currentSeats;
    }

    @PropertyName(SESSION_RESERVED_SEATS)
    public int getReservedSeats() {
        return reservedSeats;
    }

    @PropertyName(SESSION_RESERVED_SEATS)
    public void setReservedSeats(int reservedSeats) {
        this.reservedSeats = reservedSeats;
    }

    @PropertyName(SESSION_IS_OPEN_TO_ALL)
    public boolean isOpenToAll() {
        return isOpenToAll;
    }

    @PropertyName(SESSION_IS_OPEN_TO_ALL)
    public void setOpenToAll(boolean openToAll) {
        isOpenToAll = openToAll;
    }

    @Exclude
    public Integer getDayNumber() {
        return dayNumber;
    }

    @Exclude
    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    @Exclude
    public ArrayList<String> getKeywords() {
        return keywords;
    }

    @Exclude
    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    @Exclude
    public boolean isJoined() {
        return isJoined;
    }

    @Exclude
    public void setJoined(boolean joined) {
        isJoined = joined;
    }

    @Exclude
    public ArrayList<Speaker> getSpeakers() {
        return speakers;
    }
    @Exclude
    public void setSpeakers(ArrayList<Speaker> speakers) {
        this.speakers = speakers;
    }

    @Override
    public String toString() {
        return "Session{" +
                "sessionId='" + sessionId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", venue='" + venue + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", endTimestamp=" + endTimestamp +
                ", isRatable=" + isRatable +
                ", showTimeInApp=" + showTimeInApp +
                ", averageRating=" + averageRating +
                ", totalReviews=" + totalReviews +
                ", eventSpeakerId=" + eventSpeakerId +
                ", eventTrackId='" + eventTrackId + '\'' +
                ", maxSeats=" + maxSeats +
                ", currentSeats=" + currentSeats +
                ", reservedSeats=" + reservedSeats +
                ", isOpenToAll=" + isOpenToAll +
                ", eventSpeakerIdsList=" + eventSpeakerIdsList +
                ", dayNumber=" + dayNumber +
                ", keywords=" + keywords +
                ", isJoined=" + isJoined +
                ", speakers=" + speakers +
                '}';
    }

    /**
     * Firebase needs this no-argument constructor. Keywords starts empty so callers can add to it
     * without a null check; a session built from a Parcel instead holds whatever was written.
     */
    public Session() {
        keywords = new ArrayList<>();
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Arrange the sessions based on day and timing
     * @param sessions sessions without any formation
     * @return total number of days
     */
    public static int arrangeSessionsByDayAndTime(ArrayList<Session> sessions, Event event){
        // This is the 1-based number of the current day, and it is also the return value. Callers
        // therefore get 1 even when no session falls inside the event.
        int totalNumberOfDays = 1;
        //Stays set once a session has been placed within a day of the event
        boolean isDayAssigned = false;

        //Arrange the session in the chronological order
        Log.d(TAG,"Before chronologically sorting: "+sessions.toString());
        // Sorting in place reorders the caller's list. The numbering below depends on this order,
        // because each session is compared only with the one before it. Comparing the Dates gives
        // the same order as comparing the raw millisecond values.
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session session1, Session session2) {
                return new Date(session1.getStartTimestamp()).compareTo(new Date(session2.getStartTimestamp()));
            }
        });
        Log.d(TAG,"Chronologically ordered schedules: "+sessions.toString());
        //Loop through all the sessions
        //CHECK WHETHER THE SESSION IS WITHIN THE THRESHOLD OF THE EVENT,
        //CHECK WHETHER THE SESSION IS FROM THE PREVIOUS SESSION AND UPDATE ACCORDINGLY
        for(int i = 0;i<sessions.size();i++) {
            Session session = sessions.get(i);
            // The boundaries are checked only until the first session lands inside the event. That
            // session fixes the starting day, and later sessions are numbered by counting
            // calendar-date changes instead. Sessions sorted before it keep a null day.
            if(!isDayAssigned) {
                try {
                    if(session.getStartTimestamp() >= event.getEventStartTimestamp() && session.getStartTimestamp() <= event.getEventEndTimestamp()) {
                        // The timestamp list must hold getEventDaySpan()+1 entries, one per day
                        // start. Day j covers start >= list[j] and end < list[j+1], and the last
                        // day is closed by the event end instead. Every day is tested, so if
                        // several match, the last one wins. Example: span 2 with list [d0,d1,d2],
                        // and a session from 10:00 to 11:00 after d1 and before d2, gives j=1 and
                        // day 2.
                        for (int j = 0; j <= event.getEventDaySpan(); j++) {
                            if(j<event.getEventDaySpan()) {
                                //Normal day checking
                                if (session.getStartTimestamp() >= event.getTimestampList().get(j) && session.getEndTimestamp() < event.getTimestampList().get(j + 1)) {
                                    totalNumberOfDays = j+1;
                                    isDayAssigned = true;
                                }
                            }
                            else{
                                //Last day checking, do not calculate the end timestamp
                                if(session.getStartTimestamp() >= event.getTimestampList().get(j) && session.getEndTimestamp() <= event.getEventEndTimestamp()){
                                    totalNumberOfDays = j+1;
                                    isDayAssigned = true;
                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A short timestamp list stops the search for this session, and any day found
                    // before the error stays. If none was found, the next session is tried.
                    e.printStackTrace();
                }
            }
            if(isDayAssigned){
                //Check if this is the first session, assign the day by default for the session
                if(i==0){
                    session.setDayNumber(totalNumberOfDays);
                }
                else{
                    // Once the count has passed the span plus one, later sessions get no day.
                    if(totalNumberOfDays <= (event.getEventDaySpan()+1)) {
                        //Check whether the previous session is on the same day or not
                        Date currentTime = new Date(session.getStartTimestamp());
                        Date previousTime = new Date(sessions.get(i - 1).getStartTimestamp());
                        Log.d(TAG,"Current:Previous "+currentTime.toString()+":"+previousTime.toString());
                        //Check whether the current session starts on the same day as the previous one
                        if (DateUtil.areSameDay(currentTime, previousTime)) {
                            if(session.getStartTimestamp()<=event.getEventEndTimestamp() && session.getStartTimestamp()>=event.getEventStartTimestamp()){
                                session.setDayNumber(totalNumberOfDays);
                            }
                        } else {
                            //Check whether the start timestamp of current is within the event
                            if (session.getStartTimestamp() <= event.getEventEndTimestamp() && session.getStartTimestamp() >= event.getEventStartTimestamp()) {
                                //Check whether the previous session has been assigned a day
                                if(sessions.get(i-1).getDayNumber()!=null){
                                    // A date change advances the count by exactly one, even when
                                    // the gap covers several dates, so days are numbered by
                                    // sessions held rather than by calendar. Example: sessions on
                                    // Mon, Mon and Wed inside the event get days 1, 1 and 2.
                                    totalNumberOfDays += 1;
                                    session.setDayNumber(totalNumberOfDays);
                                }
                                else{
                                    //Previous session has no day, keep the current day
                                    session.setDayNumber(totalNumberOfDays);
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG,"Updated schedules: "+sessions.toString());
        Log.d(TAG,"Total number of days: "+totalNumberOfDays);
        return totalNumberOfDays;
    }

    /**
     * Retrieve sessions for specific day
     * @param sessions a list of sessions that have been assigned day
     * @param dayNumber day to retrieve sessions from
     */
    public static ArrayList<Session> retrieveSessionFromSpecificDay(ArrayList<Session> sessions,int dayNumber){
        // The input order is kept, so after arrangeSessionsByDayAndTime each day's list is
        // chronological.
        ArrayList<Session> arrangedSessions = new ArrayList<>();
        for(Session session:sessions){
            // The null check must come first, because comparing the Integer with an int unboxes
            // it.
            if(session.getDayNumber()!=null && session.getDayNumber() == dayNumber){
                arrangedSessions.add(session);
            }
        }
        return arrangedSessions;
    }

    /**
     * This function call all the required methods to return arranged sessions by day
     * @return arrange session sorted by day
     */
    public static HashMap<Integer,ArrayList<Session>> retrieveSessionsSortedByDay(ArrayList<Session> sessions,Event event){
        // Keys run from 1 to totalNumberOfDays with no gaps, and a day with no sessions maps to an
        // empty list. Calling this also sorts and renumbers the passed list in place.
        HashMap<Integer,ArrayList<Session>> orderedSessions = new HashMap<>();
        //Get arranged days and durations
        int totalNumberOfDays = arrangeSessionsByDayAndTime(sessions,event);

        //Go through each day and add to the sessionByDays
        for(int i = 1;i<=totalNumberOfDays;i++){
            ArrayList<Session> sessionArrayList = new ArrayList<>();
            for(Session s:sessions){
                if(s.getDayNumber()!=null && s.getDayNumber() == i){
                    sessionArrayList.add(s);
                }
            }
            //Add session to the ordered collections
            orderedSessions.put(i,sessionArrayList);
        }
        Log.d(TAG,"Ordered sessions: "+orderedSessions.toString()+"\n Size: "+orderedSessions.size());
        return orderedSessions;
    }

    /**
     * Check whether the session have conflict with the current list of sessions.
     * @param sessionToCheck: session to check if have conflict with current sessions
     * @param currentSessions: current joined sessions
     * @return true if the session have conflict with current joined sessions, else false
     */
    public static boolean isSessionConflict(Session sessionToCheck, ArrayList<Session> currentSessions){
        // Only sessions with isJoined set can conflict. The two comparisons together match a start
        // from the joined session's start up to, but not including, its end.
        for(Session s:currentSessions){
            //Skip the session with the same session id as the one to check
            if(s.getSessionId().equalsIgnoreCase(sessionToCheck.getSessionId())){
              continue;
            }
            //Check if the selected session starts while a joined session is running
            if(s.isJoined() && sessionToCheck.getStartTimestamp()>= s.getStartTimestamp()){
                if(sessionToCheck.getStartTimestamp()<s.getEndTimestamp()){
                    Log.d(TAG,"Attempted to join session: "+sessionToCheck.toString());
                    Log.d(TAG,"Session conflicted with: "+s.toString());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the joining period of the session is over.
     * It is over once the session has started or starts within 10 mins.
     * @param sessionToCheck: Session to check
     * @return true if the joining period is over, false if the session can still be joined
     */
    public static boolean isSessionJoiningPeriodExpired(Session sessionToCheck){
        // This uses the device clock. Example: 15 minutes before the start returns false, while 10
        // minutes or fewer returns true, as does any moment at or after the start. How minutes are
        // rounded is up to DateUtil.
        Date currentTime = Calendar.getInstance().getTime();
        Date sessionStartTime = new Date(sessionToCheck.getStartTimestamp());
        Log.d(TAG,"Current time : Session start time ->"+currentTime.toString()+":"+sessionStartTime.toString());
        //Check whether the session is already started
        if(currentTime.before(sessionStartTime)){
            //Check whether the session starts within 10 mins, if yes the joining period is over
            long minsDifference = DateUtil.retrieveTimeDifferenceInMins(currentTime, sessionStartTime);
            Log.d(TAG,"Time difference between now and the session: "+minsDifference);
            return minsDifference <= 10;

        }
        return true;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Session(Parcel) reads field for field, so a new field
        // goes at the same position in both. Each boolean is written as one byte, 1 or 0.
        dest.writeString(sessionId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(venue);
        dest.writeLong(startTimestamp);
        dest.writeLong(endTimestamp);
        dest.writeByte((byte) (isRatable ? 1 : 0));
        dest.writeByte((byte) (showTimeInApp ? 1 : 0));
        dest.writeDouble(averageRating);
        dest.writeInt(totalReviews);
        dest.writeStringList(eventSpeakerId);
        dest.writeString(eventTrackId);
        dest.writeInt(maxSeats);
        dest.writeInt(currentSeats);
        dest.writeInt(reservedSeats);
        dest.writeByte((byte) (isOpenToAll ? 1 : 0));
        // The speaker map travels as a Serializable HashMap and is read back with a cast.
        dest.writeSerializable(eventSpeakerIdsList);
        // writeValue keeps a null dayNumber null across the parcel, which writeInt could not do.
        dest.writeValue(dayNumber);
        dest.writeStringList(keywords);
        dest.writeByte((byte) (isJoined ? 1 : 0));
        dest.writeTypedList(speakers);
    }

    @Override
    public int describeContents() {
        return 0;
    }



    protected Session(Parcel in) {
        // These reads follow the exact order of writeToParcel; any mismatch shifts every later
        // field.
        sessionId = in.readString();
        title = in.readString();
        description = in.readString();
        venue = in.readString();
        startTimestamp = in.readLong();
        endTimestamp = in.readLong();
        isRatable = in.readByte() != 0;
        showTimeInApp = in.readByte() != 0;
        averageRating = in.readDouble();
        totalReviews = in.readInt();
        eventSpeakerId = in.createStringArrayList();
        eventTrackId = in.readString();
        maxSeats = in.readInt();
        currentSeats = in.readInt();
        reservedSeats = in.readInt();
        isOpenToAll = in.readByte() != 0;
        eventSpeakerIdsList = (HashMap<String, Boolean>) in.readSerializable();
        dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        keywords = in.createStringArrayList();
        isJoined = in.readByte() != 0;
        speakers = in.createTypedArrayList(Speaker.CREATOR);
    }
}
