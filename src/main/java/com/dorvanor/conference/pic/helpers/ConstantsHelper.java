/*
 * Keeps app-wide settings and session data in one private SharedPreferences file named after the
 * package, reached through getPreference. Most methods are setter and getter pairs over a single
 * key: feature flags and options are booleans, the user and event are stored as Gson JSON, and the
 * email and access code pass through EncryptionHelper on the way in and out. Setters using apply
 * queue the write and return at once, while those using commit return only after it is done.
 * removeActivityAreaUri, removeEventId and clearEventFeatures drop chosen keys, while
 * clearCredentials empties the whole file, so each value falls back to its getter's default.
 */
package com.dorvanor.conference.pic.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.User;

import java.util.ArrayList;

public class ConstantsHelper {

    /**
     * These preference keys are how stored values are found again, so changing any of these
     * strings leaves values already saved under the old key unread on installed devices.
     */
    public static final String PREFS_USER_EMAIL = "digicon_constant_one";
    public static final String PREFS_USER_ACCESS = "digicon_constant_two";
    public static final String PREFS_SELECTED_FILTERS = "digicon_constant_three";
    public static final String PREFS_INSTAGRAM_ACCESS_TOKEN = "digicon_constant_four";
    public static final String PREFS_SKIP_WELCOME_PAGE = "digicon_constant_five";
    public static final String PREFS_USER_POINTS_NOTIFICATION = "digicon_constant_six";
    public static final String PREFS_EVENT = "digicon_constant_seven";
    public static final String IS_FILTER_RECOMMENDED_ON = "isRecommended";
    public static final String PREFS_USER = "digicon_constant_eight";
    public static final String PREFS_EVENT_ID = "prefs_event_id";
    public static final String PREFS_NETWORKING_ENABLED = "networking-enabled";
    public static final String PREFS_TRADE_X_ENABLED = "trade-x-enabled";
    public static final String PREFS_TICKET_ENABLED = "ticket-enabled";
    public static final String PREFS_MY_AGENDA_ENABLED = "my-agenda-enabled";
    public static final String PREFS_LEADERBOARD_ENABLED = "leaderboard-enabled";
    public static final String PREFS_FAQS_ENABLED = "faqs-enabled";
    public static final String PREFS_SPONSORS_ENABLED = "sponsors-enabled";
    public static final String PREFS_EXHIBITORS_ENABLED = "exhibitors-enabled";
    public static final String PREFS_DOCUMENT_ENABLED = "documents-enabled";
    public static final String PREFS_FEEDBACKFORM_ENABLED = "feedbackform-enabled";
    public static final String PREFS_NEWSFEED_ENABLED = "newsfeed-enabled";
    public static final String PREFS_SCHEDULE_ENABLED = "schedule-enabled";
    public static final String PREFS_SOCIAL_FEED_ENABLED = "socialfeed-enabled";
    public static final String PREFS_SPEAKERS_ENABLED = "speakers-enabled";
    public static final String PREFS_CAMERA_ENABLED = "camera-enabled";
    public static final String PREFS_POLL_ENABLED = "poll-enabled";
    private static final String TAG = "ConstantsHelper";

    /**
     * The 26 lowercase letters from a to z in order, indexed 0 to 25.
     */
    public static final char[] alphabet = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * The context argument is not used: the file always comes from the application instance, so
     * every helper here reads and writes the same store whatever context a caller passes.
     */
    public static SharedPreferences getPreference(Context context) {
        return ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setPrefsSkipWelcomePage(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_SKIP_WELCOME_PAGE, enabled).apply();
    }

    public static Boolean getSkipWelcomePage(Context activity) {
        return getPreference(activity).getBoolean(PREFS_SKIP_WELCOME_PAGE, false);
    }

    public static void setPrefsPointsNotification(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_USER_POINTS_NOTIFICATION, enabled).apply();
    }

    /**
     * Defaults to true, unlike the feature flags below, so an unset key reads as on.
     */
    public static Boolean isPrefsPointsNotificationOn(Context activity) {
        return getPreference(activity).getBoolean(PREFS_USER_POINTS_NOTIFICATION, true);
    }

    public static void setPrefsActivityAreaUri(Context activity, Uri uri) {
        // A null uri is stored as an empty string, and getPrefsActivityAreaUri turns an empty
        // string back into null, so storing null and reading it back gives null, not an empty Uri.
        String uriTxt = "";
        if (uri != null) {
            uriTxt = uri.toString();
        }
        getPreference(activity).edit().putString("activity_area", uriTxt).apply();
    }

    public static Uri getPrefsActivityAreaUri(Context activity) {
        String uriTxt = getPreference(activity).getString("activity_area", "");
        // An unset key also reads as the empty default, so both "never set" and "set to null"
        // return null here.
        if (!uriTxt.isEmpty()) {
            return Uri.parse(uriTxt);
        }
        return null;
    }

    public static void removeActivityAreaUri() {
        // Uses commit, so the key is gone from storage before this method returns.
        SharedPreferences.Editor prefs = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefs.remove("activity_area");
        prefs.commit();
    }

    public static void setPrefsUserEmail(Context activity, String userEmail) {
        // The email is stored only after EncryptionHelper.encryptToken, so it must be read back
        // through getPrefsUserEmail, which applies decryptToken.
        getPreference(activity).edit().putString(PREFS_USER_EMAIL, EncryptionHelper.encryptToken(userEmail)).apply();
    }

    public static String getPrefsUserEmail(Context activity) {
        String storedUserEmail = getPreference(activity).getString(PREFS_USER_EMAIL, null);

        // Null means no email was stored or the file was cleared; only a stored value goes to
        // decryptToken.
        if (storedUserEmail != null) {
            return EncryptionHelper.decryptToken(storedUserEmail);
        }

        return null;
    }

    public static void setPrefsUserAccessCode(Context activity, String accessCode) {
        // Stored only after encryptToken, like the email, and read back through decryptToken in
        // the getter below.
        getPreference(activity).edit().putString(PREFS_USER_ACCESS, EncryptionHelper.encryptToken(accessCode)).apply();
    }

    public static String getPrefsUserAccessCode(Context activity) {
        String storedAccessCode = getPreference(activity).getString(PREFS_USER_ACCESS, null);
        if (storedAccessCode != null) {
            return EncryptionHelper.decryptToken(storedAccessCode);
        }
        return null;
    }

    /**
     * Set instagram access token to preferences
     *
     * @param activity where the method is called
     * @param token    instagram access token
     */
    public static void setPrefsUserInstagramAccessToken(Context activity, String token) {
        // Uses commit, so the token is written before this returns.
        getPreference(activity).edit().putString(ConstantsHelper.PREFS_INSTAGRAM_ACCESS_TOKEN, token).commit();
    }

    /**
     * Get user instagram access token from preferences
     *
     * @param activity where the method is called
     */
    public static String getPrefsUserInstagramAccessToken(Context activity) {
        // Never returns null: an unset token reads as a fixed placeholder string, so callers must
        // compare against that string rather than test for null.
        return getPreference(activity).getString(ConstantsHelper.PREFS_INSTAGRAM_ACCESS_TOKEN, "invalidaccesstoken");
    }

    /**
     * Store all tracks that user selected to SharedPreferences in comma separated (,) String
     *
     * @param activity       where the method is called
     * @param selectedTracks all tracks that user selected
     */
    public static void setPrefsUserSelectedFilters(Context activity, String selectedTracks) {
        // selectedTracks must not be null, since it is dereferenced for this log line before
        // anything is stored.
        Log.d(TAG, "Tracks selected: " + selectedTracks.toString());
        getPreference(activity).edit().putString(ConstantsHelper.PREFS_SELECTED_FILTERS, selectedTracks).commit();
    }

    /**
     * Get the tracks that user has been stored in SharedPreferences
     *
     * @param activity context where the method is called
     * @return list of tracks in form of string if user has selected any tracks. Otherwise,
     * will return an empty list.
     */
    public static ArrayList<String> getPrefsUserSelectedFilters(Context activity) {
        // Null means nothing was stored, which leaves the returned list empty.
        String tracksString = getPreference(activity).getString(ConstantsHelper.PREFS_SELECTED_FILTERS, null);
        ArrayList<String> tracksList = new ArrayList<>();

        if (tracksString != null) {
            Log.d(TAG, "Filter has value: " + tracksString.toString());
            // Blank entries are dropped but kept ones are not trimmed: for " a, ,b" the split
            // gives " a", " " and "b", and the result is [" a", "b"]; a stored empty string splits
            // to one blank entry and gives an empty list.
            for (String track : tracksString.split(",")) {
                if (!track.trim().isEmpty()) {
                    tracksList.add(track);
                }
            }
        }

        Log.d(TAG, "Returning selected filters: " + tracksList.toString());
        return tracksList;
    }

    /**
     * Store the event as JSON in SharedPreferences
     *
     * @param activity context where the method is called
     * @param event    event to store
     */
    public static void setEventSharedPreference(Context activity, Event event) {
        Gson gson = new GsonBuilder().create();
        // The whole event is turned into one JSON string by Gson and kept under PREFS_EVENT.
        String json = gson.toJson(event);

        Log.d("DEBUG", "Seting event to shared preference:\n" + json);
        // Uses commit, so the JSON is written before this returns.
        getPreference(activity).edit().putString(PREFS_EVENT, json).commit();
    }

    /**
     * Get the event that user has been stored in SharedPreferences
     *
     * @param activity context where the method is called
     * @return an event is user has been on any event.
     */
    public static Event getEventSharedPreference(Context activity) {
        Gson gson = new GsonBuilder().create();
        // A missing entry falls back to "{}", which Gson reads as an Event whose fields all hold
        // their default values, so a never-stored event still gives an object rather than null for
        // the toString call below.
        String jsonString = getPreference(activity).getString(PREFS_EVENT, "{}");
        Log.d("DEBUG", "JSON String received: " + jsonString);
        Event event = gson.fromJson(jsonString, Event.class);
        Log.d("DEBUG", "Event from preference: " + event.toString());
        return event;
    }

    /**
     * Store the user as JSON in SharedPreferences
     *
     * @param activity context where the method is called
     * @param user     user to store
     */
    public static void setUserSharedPreference(Context activity, User user) {
        Gson gson = new GsonBuilder().create();
        // The user is stored as one JSON string under PREFS_USER, read back by
        // getUserSharedPreference.
        String json = gson.toJson(user);

        Log.d("DEBUG", "Setting user to shared preference:\n" + json);
        getPreference(activity).edit().putString(PREFS_USER, json).commit();
    }

    /**
     * Get the user that has been stored in SharedPreferences
     *
     * @param activity context where the method is called
     * @return the stored user, or an empty user if none was stored.
     */
    public static User getUserSharedPreference(Context activity) {
        Gson gson = new GsonBuilder().create();
        // As with the event, a missing entry falls back to "{}", giving a User whose fields hold
        // defaults instead of null.
        String jsonString = getPreference(activity).getString(PREFS_USER, "{}");
        Log.d("DEBUG", "User JSON String received: " + jsonString);
        User user = gson.fromJson(jsonString, User.class);
        Log.d("DEBUG", "User from preference: " + user.toString());
        return user;
    }

    public static void clearCredentials() {
        // Clears every key in the file, not only the email and access code: feature flags, event,
        // user, filters, token and event id all return to their getter defaults.
        SharedPreferences.Editor prefs = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefs.clear();
        // commit makes the clear finish before this returns.
        prefs.commit();
    }

    public static void setPrefsSingleEventOnly(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean("is_single_event", enabled).apply();
    }

    public static Boolean getPrefsSingleEventOnly(Context context) {
        // Reads false when the key was never written or was cleared.
        return getPreference(context).getBoolean("is_single_event", false);
    }

    public static void setPrefsEventId(Context context, String eventId) {
        getPreference(context).edit().putString(PREFS_EVENT_ID, eventId).apply();
    }

    public static String getPrefsEventId(Context context) {
        // Returns an empty string, not null, when no event id is stored.
        return getPreference(context).getString(PREFS_EVENT_ID, "");
    }

    public static Boolean getPrefsHasNotifs(Context activity) {
        // Reads false when unset.
        return getPreference(activity).getBoolean("has_notif", false);
    }

    public static void setPrefsHasNotifs(Context activity, Boolean hasMyAgenda) {
        getPreference(activity).edit().putBoolean("has_notif", hasMyAgenda).apply();
    }

    public static void setPrefsNetworkingEnabled(Context activity, Boolean enabled) {
        // Each feature flag from here on reads false when unset, so a flag that was never written,
        // or was removed by clearEventFeatures, shows its feature as off.
        getPreference(activity).edit().putBoolean(PREFS_NETWORKING_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsNetworkingEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_NETWORKING_ENABLED, false);
    }

    public static void setPrefsTradeXEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_TRADE_X_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsTradeXEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_TRADE_X_ENABLED, false);
    }

    public static void setPrefsTicketEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_TICKET_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsTicketEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_TICKET_ENABLED, false);
    }

    public static void setPrefsMyAgendaEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_MY_AGENDA_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsMyAgendaEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_MY_AGENDA_ENABLED, false);
    }

    public static void setPrefsLeaderboardEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_LEADERBOARD_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsLeaderboardEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_LEADERBOARD_ENABLED, false);
    }

    public static void setPrefsFAQsEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_FAQS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsFAQsEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_FAQS_ENABLED, false);
    }

    public static void setPrefsSponsorsEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_SPONSORS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsSponsorsEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_SPONSORS_ENABLED, false);
    }

    public static void setPrefsExhibitorsEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_EXHIBITORS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsExhibitorsEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_EXHIBITORS_ENABLED, false);
    }

    public static void setPrefsDocumentEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_DOCUMENT_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsDocumentEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_DOCUMENT_ENABLED, false);
    }

    public static void setPrefsFeedbackformEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_FEEDBACKFORM_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsFeedbackformEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_FEEDBACKFORM_ENABLED, false);
    }

    public static void setPrefsNewsfeedEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_NEWSFEED_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsNewsfeedEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_NEWSFEED_ENABLED, false);
    }

    public static void setPrefsScheduleEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_SCHEDULE_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsScheduleEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_SCHEDULE_ENABLED, false);
    }

    public static void setPrefsSocialFeedEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_SOCIAL_FEED_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsSocialFeedEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_SOCIAL_FEED_ENABLED, false);
    }

    public static void setPrefsSpeakersEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_SPEAKERS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsSpeakersEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_SPEAKERS_ENABLED, false);
    }

    public static Boolean getPrefsCameraEnabled(Context activity) {
        // Also read as false when never written.
        return getPreference(activity).getBoolean(PREFS_CAMERA_ENABLED, false);
    }

    public static void setPrefsCameraEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_CAMERA_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsPollEnabled(Context activity) {
        return getPreference(activity).getBoolean(PREFS_POLL_ENABLED, false);
    }

    public static void setPrefsPollEnabled(Context activity, Boolean enabled) {
        getPreference(activity).edit().putBoolean(PREFS_POLL_ENABLED, enabled).apply();
    }

    public static void removeEventId() {
        // Only the event id key is removed; the event JSON under PREFS_EVENT and every feature
        // flag keep their values.
        SharedPreferences.Editor prefs = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefs.remove(PREFS_EVENT_ID);
        // commit makes the removal finish before this returns.
        prefs.commit();
    }

    public static void setPrefsTempFilePath(Context context, String filePath){
        getPreference(context).edit().putString("filePath", filePath).apply();
    }

    public static String getPrefsTempFilePath(Context context){
        // Returns null when no path has been stored.
        return getPreference(context).getString("filePath", null);
    }

    public static void clearEventFeatures() {
        // Removes fifteen feature flags so each reads false again; the networking flag is not
        // among them and keeps its value.
        SharedPreferences.Editor prefs = ConferenceApplication.getInstance().getSharedPreferences(ConferenceApplication.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefs.remove(PREFS_DOCUMENT_ENABLED);
        prefs.remove(PREFS_FEEDBACKFORM_ENABLED);
        prefs.remove(PREFS_NEWSFEED_ENABLED);
        prefs.remove(PREFS_SPONSORS_ENABLED);
        prefs.remove(PREFS_FAQS_ENABLED);
        prefs.remove(PREFS_LEADERBOARD_ENABLED);
        prefs.remove(PREFS_MY_AGENDA_ENABLED);
        prefs.remove(PREFS_TICKET_ENABLED);
        prefs.remove(PREFS_TRADE_X_ENABLED);
        prefs.remove(PREFS_EXHIBITORS_ENABLED);
        prefs.remove(PREFS_SCHEDULE_ENABLED);
        prefs.remove(PREFS_SOCIAL_FEED_ENABLED);
        prefs.remove(PREFS_SPEAKERS_ENABLED);
        prefs.remove(PREFS_CAMERA_ENABLED);
        prefs.remove(PREFS_POLL_ENABLED);
        // All removals are written together in one commit, which finishes before this returns.
        prefs.commit();
    }
}
