/*
 * Static builders for Realtime Database paths. Each method starts from the root it is given, adds
 * one table name constant, then any ids in a fixed order: table/{eventId},
 * table/{eventId}/{userId}, table/{eventId}/{sessionId},
 * event-session-participants/{eventId}/{sessionId}/{userId}, or users/{userId}. Nothing here reads
 * or writes; callers attach listeners or write values to the references returned, and
 * ScheduleFragment uses them as Query objects for single reads.
 */
package com.dorvanor.conference.pic.helpers;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

/**
 * Builds Realtime Database references from the root. Event data lives under a node per table,
 * keyed by event id first, then by user or item id, e.g. event-sessions/{eventId}/{sessionId}.
 */
public class DatabaseTablesHelper {

    /**
     * The top-level node names; every path built below starts with exactly one of them.
     */
    private static final String USERS = "users";
    private static final String USER_EVENTS = "user-events";
    private static final String EVENTS = "events";
    private static final String EVENT_PARTICIPANTS = "event-participants";
    private static final String EVENT_PARTICIPANT_FAVORITES = "event-participant-favorites";
    private static final String EVENT_PARTICIPANT_EXHIBITORS = "event-participant-exhibitors";
    private static final String EVENT_PARTICIPANT_POINTS = "event-participant-points";
    private static final String EVENT_PARTICIPANT_SESSIONS = "event-participant-sessions";
    private static final String EVENT_PARTICIPANT_NOTIFICATIONS = "event-participant-notifications";
    private static final String EVENT_PARTICIPANT_FEEDBACK_RESPONSES = "event-participant-feedback-responses";
    private static final String EVENT_PARTICIPANT_POLL_ANSWERS = "event-participant-poll-answers";
    private static final String EVENT_SESSIONS = "event-sessions";
    private static final String EVENT_SESSION_PARTICIPANTS = "event-session-participants";
    private static final String EVENT_SESSION_KEYWORDS = "event-session-keywords";
    private static final String EVENT_SESSION_QUESTIONS = "event-session-questions";
    private static final String EVENT_SESSION_QUESTION_LIKES = "event-session-question-likes";
    private static final String EVENT_KEYWORDS = "event-keywords";
    private static final String EVENT_USER_KEYWORDS = "event-user-keywords";
    private static final String EVENT_SPEAKERS = "event-speakers";
    private static final String EVENT_PARTNERS = "event-partners";
    private static final String SPONSOR_CATEGORIES = "sponsor-categories";
    private static final String EVENT_POSTS = "event-posts";
    private static final String EVENT_POST_LIKES = "event-post-likes";
    private static final String EVENT_POST_COMMENTS = "event-post-comments";
    private static final String EVENT_NOTIFICATIONS = "event-notifications";
    private static final String EVENT_DOCUMENTS = "event-documents";
    private static final String EVENT_FAQS = "event-faqs";
    private static final String EVENT_TRACKS = "event-tracks";
    private static final String EVENT_FEEDBACK_QUESTIONS = "event-feedback-questions";
    private static final String EVENT_EXHIBITOR_RATINGS = "event-exhibitor-ratings";
    private static final String EVENT_SPEAKER_RATINGS = "event-speaker-ratings";
    private static final String EVENT_SESSION_RATINGS = "event-session-ratings";
    private static final String EVENT_POLLS = "event-polls";
    private static final String EVENT_CAMERA_FILTERS = "event-camera-filters";

    // users

    /**
     * users/{uid} of the signed-in Firebase user.
     */
    public static DatabaseReference getCurrentUserLoggedInDatabaseReference(DatabaseReference root) {
        // Needs a signed-in user, because with none getCurrentUser() returns null and this throws.
        // Otherwise it is the same node as getUserDatabaseReference with the current uid.
        return root.child(USERS).child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    public static DatabaseReference getUserDatabaseReference(DatabaseReference root, String userId) {
        return root.child(USERS).child(userId);
    }

    /**
     * Same path as getUserDatabaseReference; ScheduleFragment reads speakers' user records through
     * this one.
     */
    public static DatabaseReference getUserDetailsDatabaseReference(DatabaseReference root, String userId) {
        return root.child(USERS).child(userId);
    }

    public static DatabaseReference getUserListDatabaseReference(DatabaseReference root) {
        // The whole users table, so a read here loads every user record.
        return root.child(USERS);
    }

    /**
     * user-events/{uid}: the keys are the ids of the events the user takes part in.
     */
    public static DatabaseReference getUserEventsListDatabaseReference(DatabaseReference root, String userId) {
        return root.child(USER_EVENTS).child(userId);
    }

    // event

    public static DatabaseReference getCurrentEventDatabaseReference(DatabaseReference root, String eventId) {
        // The event's own record, as opposed to the per-event tables below that hold its lists.
        return root.child(EVENTS).child(eventId);
    }

    public static DatabaseReference getEventTracksListDatabaseReference(DatabaseReference root, String eventId) {
        // Tracks as a table of their own; the filter dialog in ScheduleFragment takes its tracks
        // from the Event object instead.
        return root.child(EVENT_TRACKS).child(eventId);
    }

    public static DatabaseReference getEventKeywordsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_KEYWORDS).child(eventId);
    }

    public static DatabaseReference getEventFaqsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_FAQS).child(eventId);
    }

    public static DatabaseReference getEventDocumentsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_DOCUMENTS).child(eventId);
    }

    public static DatabaseReference getEventNotificationsDatabaseReference(DatabaseReference root, String eventId) {
        // Notifications for the whole event; per-user notifications are under
        // getUserEventNotificationsDatabaseReference.
        return root.child(EVENT_NOTIFICATIONS).child(eventId);
    }

    public static DatabaseReference getEventCameraFilters(DatabaseReference root, String eventId) {
        return root.child(EVENT_CAMERA_FILTERS).child(eventId);
    }

    public static DatabaseReference getEventPollReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_POLLS).child(eventId);
    }

    public static DatabaseReference getEventFeedbackQuestionsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_FEEDBACK_QUESTIONS).child(eventId);
    }

    // participants

    public static DatabaseReference getEventParticipantsDatabaseReference(DatabaseReference root, String eventId) {
        // Every participant of the event, with no user id on the path.
        return root.child(EVENT_PARTICIPANTS).child(eventId);
    }

    public static DatabaseReference getEventParticpantFavoritesDatabaseReference(DatabaseReference root, String eventId, String userId) {
        // One user's favorites within one event; both ids are needed.
        return root.child(EVENT_PARTICIPANT_FAVORITES).child(eventId).child(userId);
    }

    public static DatabaseReference getEventParticipantExhibitorsDatabaseRefernece(DatabaseReference root, String eventId, String userId) {
        return root.child(EVENT_PARTICIPANT_EXHIBITORS).child(eventId).child(userId);
    }

    public static DatabaseReference getEventParticipantPoints(DatabaseReference root, String eventId) {
        // The whole event's points table; getEventUserPoints goes one level deeper, to one user.
        return root.child(EVENT_PARTICIPANT_POINTS).child(eventId);
    }

    public static DatabaseReference getEventUserPoints(DatabaseReference root, String eventId, String userId) {
        return root.child(EVENT_PARTICIPANT_POINTS).child(eventId).child(userId);
    }

    public static DatabaseReference getEventParticipantSessions(DatabaseReference root, String eventId, String userId) {
        // Child keys are the ids of the sessions the user joined; ScheduleFragment matches them
        // against session keys to set the joined flags.
        return root.child(EVENT_PARTICIPANT_SESSIONS).child(eventId).child(userId);
    }

    public static DatabaseReference getUserEventNotificationsDatabaseReference(DatabaseReference root, String eventId, String userId) {
        // Per-user notifications, separate from the event-wide node of
        // getEventNotificationsDatabaseReference.
        return root.child(EVENT_PARTICIPANT_NOTIFICATIONS).child(eventId).child(userId);
    }

    public static DatabaseReference getEventParticipantFeedbackResponsesDatabaseReference(DatabaseReference root, String eventId, String userId) {
        return root.child(EVENT_PARTICIPANT_FEEDBACK_RESPONSES).child(eventId).child(userId);
    }

    public static DatabaseReference getUserPollAnswers(DatabaseReference root, String eventId, String userId) {
        return root.child(EVENT_PARTICIPANT_POLL_ANSWERS).child(eventId).child(userId);
    }

    public static DatabaseReference getEventUserKeywords(DatabaseReference root, String eventId, String userId) {
        // One user's keywords within the event, read with the session keywords for the
        // "recommended" filter.
        return root.child(EVENT_USER_KEYWORDS).child(eventId).child(userId);
    }

    public static DatabaseReference getEventUserKeywordsList(DatabaseReference root, String eventId) {
        // All users' keyword lists for the event, one child per user.
        return root.child(EVENT_USER_KEYWORDS).child(eventId);
    }

    // sessions

    public static DatabaseReference getEventSessionsListDatabaseReference(DatabaseReference root, String eventId) {
        // Child keys are session ids; ScheduleFragment copies each key into its Session because
        // the stored value does not carry it.
        return root.child(EVENT_SESSIONS).child(eventId);
    }

    public static DatabaseReference getEventSessionParticipantsDatabaseReference(DatabaseReference root, String eventId, String sessionId, String userId) {
        // The deepest path here: one user's entry under one session of one event.
        return root.child(EVENT_SESSION_PARTICIPANTS).child(eventId).child(sessionId).child(userId);
    }

    public static DatabaseReference getEventSessionKeywordsDatabaseReference(DatabaseReference root, String eventId) {
        // Children are session ids and their child keys are keywords, which is the layout
        // retrieveSessionKeywords walks.
        return root.child(EVENT_SESSION_KEYWORDS).child(eventId);
    }

    public static DatabaseReference getEventSessionQuestionsDatabaseReference(DatabaseReference root, String eventId, String sessionId) {
        // Questions are kept per session, so a session id is needed as well as the event id.
        return root.child(EVENT_SESSION_QUESTIONS).child(eventId).child(sessionId);
    }

    public static DatabaseReference getEventSessionQuestionLikesDatabaseReference(DatabaseReference root, String eventId, String sessionId) {
        // Likes are kept beside the questions under the same event and session ids, not inside
        // each question.
        return root.child(EVENT_SESSION_QUESTION_LIKES).child(eventId).child(sessionId);
    }

    // speakers, partners

    public static DatabaseReference getEventSpeakersListDatabaseReference(DatabaseReference root, String eventId) {
        // One child per speaker; ScheduleFragment builds a Speaker from each child and then reads
        // the matching users record.
        return root.child(EVENT_SPEAKERS).child(eventId);
    }

    public static DatabaseReference getEventPartnersDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_PARTNERS).child(eventId);
    }

    /**
     * Sponsor categories are shared by all events, so no event id.
     */
    public static DatabaseReference getEventSponsorCategories(DatabaseReference root) {
        return root.child(SPONSOR_CATEGORIES);
    }

    // news feed

    public static DatabaseReference getEventPostsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_POSTS).child(eventId);
    }

    public static DatabaseReference getEventPostsLikesDatabaseReference(DatabaseReference root, String eventId) {
        // Likes and comments sit in their own tables beside the posts, each keyed by event id
        // first.
        return root.child(EVENT_POST_LIKES).child(eventId);
    }

    public static DatabaseReference getEventPostsCommentsDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_POST_COMMENTS).child(eventId);
    }

    // ratings

    public static DatabaseReference getEventExhibitorRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        // Ratings use a separate table for each kind of thing rated: exhibitors here, then
        // speakers and sessions below, each read for the whole event.
        return root.child(EVENT_EXHIBITOR_RATINGS).child(eventId);
    }

    public static DatabaseReference getEventSpeakerRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_SPEAKER_RATINGS).child(eventId);
    }

    public static DatabaseReference getEventSessionRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_SESSION_RATINGS).child(eventId);
    }
}
