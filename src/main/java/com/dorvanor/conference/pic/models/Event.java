/*
 * Models one conference event and carries it between Android components as a Parcelable. The
 * snapshot constructor takes the id from the snapshot key and walks the children. It matches each
 * lower-cased, trimmed key against the name constants and copies a value only when it has the
 * expected Java type, so missing or mistyped children keep the field defaults. It then derives a
 * day span and a list of per-day start times. writeToParcel and the Parcel constructor must handle
 * the fields in one shared order, and the no-argument constructor serves Firebase's bean mapping.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.pic.helpers.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event implements  Parcelable{

    /**
     * Tag for the Log.e call that prints each event id the snapshot constructor reads.
     */
    private static final String TAG = "Event";

    /**
     * Child key names matched by the snapshot constructor's switch. They must stay lower case with
     * no surrounding spaces, because incoming keys are lower-cased and trimmed before comparison,
     * and a constant with upper case could never match.
     */
    public static final String EVENT_COMPANY_ID = "company_id";
    public static final String EVENT_NAME = "name";
    public static final String EVENT_START_TIMESTAMP = "start_timestamp";
    public static final String EVENT_END_TIMESTAMP = "end_timestamp";
    public static final String EVENT_ADDRESS = "address";
    public static final String EVENT_LATITUDE = "latitude";
    public static final String EVENT_LONGITUDE = "longitude";
    public static final String EVENT_FACEBOOK_ID = "facebook_id";
    public static final String EVENT_TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String EVENT_INSTAGRAM_USERNAME = "instagram_username";
    public static final String EVENT_LINKEDIN_ID = "linkedin_id";
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_ACTIVITIES_MAP_URL = "activities_map_url";
    public static final String EVENT_BANNER_URL = "banner_url";
    public static final String EVENT_TIMESTAMP = "timestamp";
    public static final String EVENT_STATUS = "status";
    public static final String EVENT_PARTY_FEATURE = "is_party_feature_enabled";

    public static final String EVENT_APP_PRIMARY_COLOR = "app_primary_color";
    public static final String EVENT_APP_ACCENT_COLOR = "app_accent_color";

    public static final String EVENT_TAG_LINE = "tag_line";


    /**
     * Empty-string, zero and false defaults stand for any child that is missing from a snapshot or
     * holds a value of the wrong type.
     */
    private String companyId = "";
    private String eventId = "";
    private String eventName = "";
    /**
     * Start and end are passed to new Date(long) and stepped in whole days of 86400000, so they
     * are treated as epoch milliseconds.
     */
    private Long eventStartTimestamp = 0L;
    private Long eventEndTimestamp = 0L;
    private String eventAddress = "";
    private Double eventLatitude = 0.0;
    private Double eventLongitude = 0.0;
    private String eventFacebookId = "";
    private String eventTwitterScreenName = "";
    private String eventInstagramUsername = "";
    private String eventLinkedinId = "";
    private String eventStringDescription = "";
    private String eventActivitiesMapUrl = "";
    private String eventBannersUrl = "";
    private Long eventTimestamp = 0L;
    private String eventStatus = "";
    private Boolean eventIsPartyFeatureEnabled = false;
    /**
     * These colour strings remain when a snapshot lacks the colour child or holds a non-string
     * value there.
     */
    private String eventAppPrimaryColor = "#FF93298E";
    private String eventAppAccentColor = "#FF319AED";

    /**
     * The snapshot constructor never fills tracks or keywords; they arrive only through the
     * setters or a Parcel, and start as empty lists.
     */
    private ArrayList<Track> eventTracks = new ArrayList<>();
    private ArrayList<Keyword> eventKeywords = new ArrayList<>();

    public ArrayList<Track> getEventTracks() {
        return eventTracks;
    }

    public void setEventTracks(ArrayList<Track> eventTracks) {
        this.eventTracks = eventTracks;
    }

    public ArrayList<Keyword> getEventKeywords() {
        return eventKeywords;
    }

    public void setEventKeywords(ArrayList<Keyword> eventKeywords) {
        this.eventKeywords = eventKeywords;
    }

    private String eventTagLine = "";

    /**
     * Derived by the snapshot constructor from start and end rather than mapped from any child.
     */
    public int getEventDaySpan() {
        return eventDaySpan;
    }

    public void setEventDaySpan(int eventDaySpan) {
        this.eventDaySpan = eventDaySpan;
    }

    //non firebase mapping fields
    private int eventDaySpan = 0;
    /**
     * Empty unless the snapshot constructor fills it with one start time per event day; the Parcel
     * constructor replaces it with the list read back.
     */
    private List<Long> timestampList = new ArrayList<>();

    public List<Long> getTimestampList() {
        return timestampList;
    }

    public void setTimestampList(List<Long> timestampList) {
        this.timestampList = timestampList;
    }


    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getEventTagLine() {
        return eventTagLine;
    }

    public void setEventTagLine(String eventTagLine) {
        this.eventTagLine = eventTagLine;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Long getEventStartTimestamp() {
        return eventStartTimestamp;
    }

    public void setEventStartTimestamp(Long eventStartTimestamp) {
        this.eventStartTimestamp = eventStartTimestamp;
    }

    public Long getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    public void setEventEndTimestamp(Long eventEndTimestamp) {
        this.eventEndTimestamp = eventEndTimestamp;
    }

    public String getEventAddress() {
        return eventAddress;
    }

    public void setEventAddress(String eventAddress) {
        this.eventAddress = eventAddress;
    }

    public Double getEventLatitude() {
        return eventLatitude;
    }

    public void setEventLatitude(Double eventLatitude) {
        this.eventLatitude = eventLatitude;
    }

    public Double getEventLongitude() {
        return eventLongitude;
    }

    public void setEventLongitude(Double eventLongitude) {
        this.eventLongitude = eventLongitude;
    }

    public String getEventFacebookId() {
        return eventFacebookId;
    }

    public void setEventFacebookId(String eventFacebookId) {
        this.eventFacebookId = eventFacebookId;
    }

    public String getEventTwitterScreenName() {
        return eventTwitterScreenName;
    }

    public void setEventTwitterScreenName(String eventTwitterScreenName) {
        this.eventTwitterScreenName = eventTwitterScreenName;
    }

    public String getEventInstagramUsername() {
        return eventInstagramUsername;
    }

    public void setEventInstagramUsername(String eventInstagramUsername) {
        this.eventInstagramUsername = eventInstagramUsername;
    }

    public String getEventLinkedinId() {
        return eventLinkedinId;
    }

    public void setEventLinkedinId(String eventLinkedinId) {
        this.eventLinkedinId = eventLinkedinId;
    }

    public String getEventStringDescription() {
        return eventStringDescription;
    }

    public void setEventStringDescription(String eventStringDescription) {
        this.eventStringDescription = eventStringDescription;
    }

    public String getEventActivitiesMapUrl() {
        return eventActivitiesMapUrl;
    }

    public void setEventActivitiesMapUrl(String eventActivitiesMapUrl) {
        this.eventActivitiesMapUrl = eventActivitiesMapUrl;
    }

    public String getEventBannersUrl() {
        return eventBannersUrl;
    }

    public void setEventBannersUrl(String eventBannersUrl) {
        this.eventBannersUrl = eventBannersUrl;
    }

    public Long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }


    public String getEventAppPrimaryColor() {
        return eventAppPrimaryColor;
    }

    public void setEventAppPrimaryColor(String eventAppPrimaryColor) {
        this.eventAppPrimaryColor = eventAppPrimaryColor;
    }

    public String getEventAppAccentColor() {
        return eventAppAccentColor;
    }

    public void setEventAppAccentColor(String eventAppAccentColor) {
        this.eventAppAccentColor = eventAppAccentColor;
    }

    // empty constructor for firebase
    public Event() {
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or moving
     * one read without the matching write shifts every later field. Boxed numbers and the Boolean
     * go through readValue, so a null written by writeValue comes back as null.
     */
    protected Event(Parcel in) {
        eventId = in.readString();
        eventName = in.readString();
        eventStartTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        eventEndTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        eventAddress = in.readString();
        eventLatitude = (Double) in.readValue(Double.class.getClassLoader());
        eventLongitude = (Double) in.readValue(Double.class.getClassLoader());
        eventFacebookId = in.readString();
        eventTwitterScreenName = in.readString();
        eventInstagramUsername = in.readString();
        eventLinkedinId = in.readString();
        eventStringDescription = in.readString();
        eventActivitiesMapUrl = in.readString();
        eventBannersUrl = in.readString();
        eventTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        eventStatus = in.readString();
        eventIsPartyFeatureEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        eventAppPrimaryColor = in.readString();
        eventAppAccentColor = in.readString();
        // Each list is rebuilt through its element type's CREATOR, mirroring writeTypedList; a
        // list written as null comes back null.
        eventTracks = in.createTypedArrayList(Track.CREATOR);
        eventKeywords = in.createTypedArrayList(Keyword.CREATOR);
        eventTagLine = in.readString();
        eventDaySpan = in.readInt();

        // readList appends into an existing list, so a fresh one is created first.
        timestampList = new ArrayList<>();
        in.readList(timestampList,Long.class.getClassLoader());
        // companyId is last here because writeToParcel writes it last.
        companyId = in.readString();
    }

    // custom constructor while query the particular keys
    public Event(DataSnapshot _snapshot){
        // The id is the snapshot's own key, not a child value.
        this.eventId = _snapshot.getKey();
        Log.e(TAG, "Event ID: " + eventId);
        for(DataSnapshot _dataChild : _snapshot.getChildren()){


            // Keys are normalised before the switch, so a child named " Name" still matches
            // EVENT_NAME; children with any other key match no case and are ignored.
            if(_dataChild.getKey() != null){

                String _key = _dataChild.getKey();
                _key = _key.toLowerCase().trim();

                switch (_key){

                    case EVENT_COMPANY_ID:
                        // Each case copies the value only when its runtime type matches, so a
                        // mismatch leaves the default instead of throwing ClassCastException.
                        if (_dataChild.getValue() instanceof String) {
                            this.companyId = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_TAG_LINE:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventTagLine = ( String) _dataChild.getValue();
                        }
                        break;

                    case EVENT_NAME:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventName = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_START_TIMESTAMP:
                        // Firebase returns whole numbers as Long, so integral timestamps pass this
                        // check; a value of any other type leaves 0L.
                        if (_dataChild.getValue() instanceof Long) {
                            this.eventStartTimestamp = (Long) _dataChild.getValue();
                        }
                        break;
                    case EVENT_END_TIMESTAMP:
                        if (_dataChild.getValue() instanceof Long) {
                            this.eventEndTimestamp = (Long) _dataChild.getValue();
                        }
                        break;
                    case EVENT_ADDRESS:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventAddress = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_LATITUDE:
                        // Firebase gives a fractional number as Double but a whole one as Long, so
                        // a coordinate stored as 10 fails this check and stays 0.0.
                        if (_dataChild.getValue() instanceof Double) {
                            this.eventLatitude = (Double) _dataChild.getValue();
                        }
                        break;
                    case EVENT_LONGITUDE:
                        if (_dataChild.getValue() instanceof Double) {
                            this.eventLongitude = (Double) _dataChild.getValue();
                        }
                        break;
                    case EVENT_FACEBOOK_ID:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventFacebookId = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_TWITTER_SCREEN_NAME:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventTwitterScreenName = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_INSTAGRAM_USERNAME:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventInstagramUsername = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_LINKEDIN_ID:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventLinkedinId = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_DESCRIPTION:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventStringDescription = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_ACTIVITIES_MAP_URL:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventActivitiesMapUrl = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_BANNER_URL:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventBannersUrl = ( String) _dataChild.getValue();
                        }
                        break;
                    case EVENT_TIMESTAMP:
                        if(_dataChild.getValue() instanceof  Long){
                            this.eventTimestamp = (Long) _dataChild.getValue();
                        }
                        break;
                    case EVENT_STATUS:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventStatus = ( String) _dataChild.getValue();
                        }
                        break;

                    case EVENT_PARTY_FEATURE:
                        // Only a real Boolean is copied; a string such as "true" leaves the flag
                        // false.
                        if (_dataChild.getValue() instanceof Boolean) {
                            this.eventIsPartyFeatureEnabled = (Boolean) _dataChild.getValue();
                        }
                        break;
                    case EVENT_APP_PRIMARY_COLOR:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventAppPrimaryColor = ( String) _dataChild.getValue();
                        }
                        break;

                    case EVENT_APP_ACCENT_COLOR:
                        if (_dataChild.getValue() instanceof String) {
                            this.eventAppAccentColor = ( String) _dataChild.getValue();
                        }
                        break;




                }

            }




        }

        // Runs after the loop, so it sees the final start and end values; when neither child is
        // present, both Dates are at the epoch.
        eventDaySpan = DateFormatUtil.retriveTimeDifferenceDays(new Date(eventStartTimestamp), new Date(eventEndTimestamp));

        // one timestamp per event day, 86400000 ms apart
        for(int i=0; i<=eventDaySpan;i++){
            // The range is inclusive: a span of 2 with start S gives S, S + 86400000 and S +
            // 172800000, three entries. The long literal makes i * 86400000L a long product, so
            // large spans do not overflow int.
            timestampList.add(eventStartTimestamp + i * 86400000L);
        }



    }


    /**
     * Used by Android to rebuild Event objects from a Parcel; newArray supplies typed arrays of
     * the requested size.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which depends on writeToParcel's field
            // order.
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field except companyId, for logging.
        return "Event{" +
                "eventId='" + eventId + '\'' +
                ", eventName='" + eventName + '\'' +
                ", eventStartTimestamp=" + eventStartTimestamp +
                ", eventEndTimestamp=" + eventEndTimestamp +
                ", eventAddress='" + eventAddress + '\'' +
                ", eventLatitude=" + eventLatitude +
                ", eventLongitude=" + eventLongitude +
                ", eventFacebookId='" + eventFacebookId + '\'' +
                ", eventTwitterScreenName='" + eventTwitterScreenName + '\'' +
                ", eventInstagramUsername='" + eventInstagramUsername + '\'' +
                ", eventLinkedinId='" + eventLinkedinId + '\'' +
                ", eventStringDescription='" + eventStringDescription + '\'' +
                ", eventActivitiesMapUrl='" + eventActivitiesMapUrl + '\'' +
                ", eventBannersUrl='" + eventBannersUrl + '\'' +
                ", eventTimestamp=" + eventTimestamp +
                ", eventStatus='" + eventStatus + '\'' +
                ", eventIsPartyFeatureEnabled=" + eventIsPartyFeatureEnabled +
                ", eventAppPrimaryColor='" + eventAppPrimaryColor + '\'' +
                ", eventAppAccentColor='" + eventAppAccentColor + '\'' +
                ", eventTracks=" + eventTracks +
                ", eventKeywords=" + eventKeywords +
                ", eventTagLine='" + eventTagLine + '\'' +
                ", eventDaySpan=" + eventDaySpan +
                ", timestampList=" + timestampList +
                '}';
    }

    public Boolean getEventIsPartyFeatureEnabled() {
        return eventIsPartyFeatureEnabled;
    }

    public void setEventIsPartyFeatureEnabled(Boolean eventIsPartyFeatureEnabled) {
        this.eventIsPartyFeatureEnabled = eventIsPartyFeatureEnabled;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back; any change must be
        // made in both places.
        dest.writeString(eventId);
        dest.writeString(eventName);
        // writeValue keeps the boxed type and accepts null, whereas writeLong would unbox and fail
        // on null.
        dest.writeValue(eventStartTimestamp);
        dest.writeValue(eventEndTimestamp);
        dest.writeString(eventAddress);
        dest.writeValue(eventLatitude);
        dest.writeValue(eventLongitude);
        dest.writeString(eventFacebookId);
        dest.writeString(eventTwitterScreenName);
        dest.writeString(eventInstagramUsername);
        dest.writeString(eventLinkedinId);
        dest.writeString(eventStringDescription);
        dest.writeString(eventActivitiesMapUrl);
        dest.writeString(eventBannersUrl);
        dest.writeValue(eventTimestamp);
        dest.writeString(eventStatus);
        dest.writeValue(eventIsPartyFeatureEnabled);
        dest.writeString(eventAppPrimaryColor);
        dest.writeString(eventAppAccentColor);
        // Track and Keyword must be Parcelable for writeTypedList; a null list is written as a
        // marker that createTypedArrayList turns back into null.
        dest.writeTypedList(eventTracks);
        dest.writeTypedList(eventKeywords);
        dest.writeString(eventTagLine);
        dest.writeInt(eventDaySpan);
        // writeList tags each Long with its type so readList can restore it.
        dest.writeList(timestampList);
        dest.writeString(companyId);
    }
}
