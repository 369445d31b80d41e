/*
 * Drives the dashboard's session screens under Robolectric against the shared sample event. It
 * covers the schedule by day and by track filter, recommended sessions, My Agenda with pull to
 * refresh, joining and leaving through confirm dialogs with the time-conflict check, session
 * details with calendar export and a view count, live questions with likes and asking, and writing
 * a review. Each test builds the dashboard and opens a screen from the drawer, then reads lists
 * through rows, which binds every adapter position itself so the checks do not depend on what is
 * laid out. Some tests first shift the event in time with moveEvent, or write database nodes
 * before the dashboard is built. settle runs the looper while list filtering finishes on its own
 * thread, and the default time zone is UTC during each test and restored afterwards.
 */
package com.dorvanor.conference.pic.fragments.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.review.WriteReviewActivity;
import com.dorvanor.conference.pic.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.pic.adapters.pageadapters.SchedulePageAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The schedule, my agenda and joining, session details, live Q&A and a session's review. */
public class SessionJobsTest extends AppTest {

    /**
     * Holds the default time zone found before each test, so restoreTimeZone can put it back and
     * later tests see the usual zone.
     */
    private TimeZone savedTimeZone;

    /** Event days are counted in the device's time zone; the sample's are days in UTC. */
    @Before
    public void useUtc() {
        savedTimeZone = TimeZone.getDefault();
        // The expected date texts, such as the one checked in
        // sessionDetailsShowTheSessionItsSpeakersAndCalendarAndCountViews, hold only with UTC as
        // the default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(savedTimeZone);
    }

    /** Runs the main looper while the lists' filters, which run on a thread of their own, publish. */
    private static void settle() {
        // Runs a fixed ten rounds of idling 100 ms and sleeping 20 ms, with no condition to stop
        // early, so each call costs at least 200 ms of real time.
        for (int i = 0; i < 10; i++) {
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Callers declare no checked exceptions, so an interrupt is turned into an
                // assertion failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The rows of a list, each bound by its adapter as the list would bind it. */
    private static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder of the position's view type is made and bound for each position, so
            // rows off screen are included and the views on screen are left alone.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The texts of the given view in each row, e.g. "Opening Keynote, Security Panel". */
    private static String texts(RecyclerView list, int textId) {
        StringBuilder texts = new StringBuilder();
        for (View row : rows(list)) {
            // The separator goes in before every text but the first, giving a comma-separated list
            // in adapter order.
            texts.append(texts.length() > 0 ? ", " : "").append(((TextView) row.findViewById(textId)).getText());
        }
        return texts.toString();
    }

    private static View row(RecyclerView list, int textId, String text) {
        for (View row : rows(list)) {
            TextView rowText = row.findViewById(textId);
            // Rows without that view are skipped, and contentEquals compares characters, so styled
            // text matches too; the first matching row wins.
            if (rowText != null && text.contentEquals(rowText.getText())) {
                return row;
            }
        }
        // The failure message lists the text of every row to show what the list held.
        throw new AssertionError("No row " + text + " in " + texts(list, textId));
    }

    /** The page of a day (0 for Day 1) of the Schedule or My Agenda screen. */
    private static SessionListFragment day(Fragment screen, int day) {
        ViewPager pager = screen.getView().findViewById(R.id.viewpager);
        // The pager is moved to the day and settled before the page is taken, so that page's list
        // has had time to publish.
        pager.setCurrentItem(day);
        settle();
        return (SessionListFragment) ((SchedulePageAdapter) pager.getAdapter()).getItem(day);
    }

    private static RecyclerView sessions(Fragment page) {
        return page.getView().findViewById(R.id.recycler_view_sessions);
    }

    private static AlertDialog openFilters(DashboardActivity dashboard) {
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        // The filter item is looked up in the toolbar's menu and handed to the activity as an
        // options panel selection, as a tap on it would be.
        dashboard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.item_filter));
        // Takes the latest dialog shown as the filter dialog that selection opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void scheduleShowsSessionsByDayNarrowsThemByTrackAndOpensDetails() {
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Schedule");
        settle();
        Fragment schedule = shownFragment(dashboard);
        // Day 0 holds four sessions and day 1 holds one, in list order.
        assertEquals("Opening Keynote, Cloud Native Workshop, Design Systems, Secure Cloud Lab",
                texts(sessions(day(schedule, 0)), R.id.text_session_name));
        assertEquals("Security Panel", texts(sessions(day(schedule, 1)), R.id.text_session_name));

        // The filter keeps the Workshops track (and sessions open to all), and keeps it when Schedule opens again.
        AlertDialog filters = openFilters(dashboard);
        RecyclerView tracks = findRecycler(filters.getWindow().getDecorView());
        // Flips the switch on the Workshops row; the positive button then applies the choice.
        row(tracks, R.id.text_track_name, "Workshops").findViewById(R.id.switch_filter_track).performClick();
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Opening Keynote, Cloud Native Workshop, Secure Cloud Lab", texts(sessions(day(shownFragment(dashboard), 0)), R.id.text_session_name));
        chooseDrawerItem(dashboard, "Schedule");
        settle();
        // The stored selection is the single track id track2, read back from preferences after
        // Schedule was opened anew.
        assertEquals("[track2]", ConstantsHelper.getPrefsUserSelectedFilters(RuntimeEnvironment.getApplication()).toString());
        RecyclerView day1 = sessions(day(shownFragment(dashboard), 0));
        assertEquals("Opening Keynote, Cloud Native Workshop, Secure Cloud Lab", texts(day1, R.id.text_session_name));

        // The details button on the workshop row replaces the list with SessionDetailsFragment,
        // which shows the same title.
        row(day1, R.id.text_session_name, "Cloud Native Workshop").findViewById(R.id.image_button_view_session_details).performClick();
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof SessionDetailsFragment);
        assertEquals("Cloud Native Workshop", ((TextView) dashboard.findViewById(R.id.text_session_name)).getText().toString());
    }

    @Test
    public void recommendedSessionsOnlyKeepsTheSessionsOfMyTopicsAndThoseOpenToAll() {
        // The user's keyword kw2 is written before the dashboard is built.
        root().child("event-user-keywords").child(EVENT_ID).child(UID).setValue(Collections.singletonMap("kw2", true));
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Schedule");
        settle();
        AlertDialog filters = openFilters(dashboard);
        List<View> rows = rows(findRecycler(filters.getWindow().getDecorView()));
        // The recommended toggle sits on the last row of the dialog's list, after the track rows.
        rows.get(rows.size() - 1).findViewById(R.id.switch_recommended_toggle).performClick();
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only two of day 0's four sessions remain once recommendations are on.
        assertEquals("Opening Keynote, Design Systems", texts(sessions(day(shownFragment(dashboard), 0)), R.id.text_session_name));
    }

    private static DatabaseReference reservation(String sessionId) {
        // The user's entry under the session's participants; the tests below show joining writes
        // it and leaving removes it.
        return root().child("event-session-participants").child(EVENT_ID).child(sessionId).child(UID);
    }

    /** Moves the sample event and its sessions by whole days, to start the given number of days from today. */
    private static void moveEvent(int days) {
        // Milliseconds in a day.
        long day = 86400000L;
        // Whole days from the fixed base instant to now, rounded toward zero, plus days, times a
        // day. For example, 10.6 days past the base with days at -3 gives 10 - 3 = 7, so every
        // time moves 7 days and keeps its time of day.
        long by = ((System.currentTimeMillis() - 1899334800000L) / day + days) * day;
        // The event node and each of the five sample sessions get the same shift, so their order
        // and spacing stay as they were.
        shift(root().child("events").child(EVENT_ID), by);
        for (String session : new String[] {"session1", "sesCloud", "sesDesign", "sesSecurity", "sessionCloudLab"}) {
            shift(root().child("event-sessions").child(EVENT_ID).child(session), by);
        }
        // Idles so the single reads, and the writes made from their callbacks, land before the
        // dashboard is built.
        idle(100);
    }

    private static void shift(final DatabaseReference node, final long by) {
        // Reads the node once and writes back start_timestamp and end_timestamp, each increased by
        // by; both must be present as numbers because the sum unboxes them.
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (String key : new String[] {"start_timestamp", "end_timestamp"}) {
                    node.child(key).setValue((Long) snapshot.child(key).getValue() + by);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A refused read throws instead of silently leaving the node unshifted.
                throw error.toException();
            }
        });
    }

    private static View joinButton(Fragment page, String title) {
        return row(sessions(page), R.id.text_session_name, title).findViewById(R.id.image_button_join_session);
    }

    /** Presses a button of the confirm dialog on screen. */
    private static void answerDialog(int buttonId) {
        // Idles first so the dialog is on screen, presses the button by id in the latest dialog,
        // then idles so the answer's database work lands.
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle(500);
    }

    private static void pullToRefresh(Fragment screen) throws Exception {
        SwipeRefreshLayout layout = screen.getView().findViewById(R.id.swipe_refresh_layout_schedule);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; reading it
        // by reflection lets the test fire a refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is turned on first, as a real pull would do, before the listener is called.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    @Test
    public void myAgendaShowsJoinedSessionsByDayAndReloadsOnPull() throws Exception {
        // Moving three days back puts the whole event in the past.
        moveEvent(-3);
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "My Agenda");
        settle();
        Fragment agenda = shownFragment(dashboard);
        // Open to all, or joined (the sample's event-participant-sessions).
        assertEquals("Opening Keynote", texts(sessions(day(agenda, 0)), R.id.text_session_name));
        assertEquals("Security Panel", texts(sessions(day(agenda, 1)), R.id.text_session_name));

        // The event is over, so leaving is refused as joining would be.
        joinButton(day(agenda, 1), "Security Panel").performClick();
        assertEquals(dashboard.getString(R.string.error_message_session_joining_expired), ShadowToast.getTextOfLatestToast());

        // Reserving the workshop straight in the database and then pulling shows that My Agenda
        // reloads its sessions rather than keeping the list it had.
        reservation("sesCloud").child("type").setValue("reserved");
        pullToRefresh(agenda);
        assertEquals("Opening Keynote, Cloud Native Workshop", texts(sessions(day(agenda, 0)), R.id.text_session_name));
    }

    @Test
    public void joinAndUnjoinGoThroughTheDialogsAndTheConflictCheck() {
        // Moving one day ahead keeps every session open for joining.
        moveEvent(1);
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Schedule");
        settle();
        Fragment day1 = day(shownFragment(dashboard), 0);

        joinButton(day1, "Cloud Native Workshop").performClick();
        // Declining the confirm dialog leaves the button unselected and writes nothing.
        answerDialog(R.id.text_button_negative);
        assertFalse(joinButton(day1, "Cloud Native Workshop").isSelected());
        assertNull(valueAt(reservation("sesCloud")));

        joinButton(day1, "Cloud Native Workshop").performClick();
        answerDialog(R.id.text_button_positive);
        // Confirming writes a map with type reserved, compared here through its string form.
        assertEquals("{type=reserved}", String.valueOf(valueAt(reservation("sesCloud"))));
        assertTrue(joinButton(day1, "Cloud Native Workshop").isSelected());

        // Design Systems starts when the joined workshop does.
        joinButton(day1, "Design Systems").performClick();
        // The conflict check runs on the schedule row here, and again below on the details
        // screen's own join button.
        assertEquals(dashboard.getString(R.string.error_message_session_time_conflict), ShadowToast.getTextOfLatestToast());
        row(sessions(day1), R.id.text_session_name, "Design Systems").findViewById(R.id.image_button_view_session_details).performClick();
        settle();
        // Clears earlier toasts so the next check passes only if the details screen shows its own
        // conflict toast.
        ShadowToast.reset();
        shownFragment(dashboard).getView().findViewById(R.id.image_button_join_session).performClick();
        assertEquals(dashboard.getString(R.string.error_message_session_time_conflict), ShadowToast.getTextOfLatestToast());

        chooseDrawerItem(dashboard, "My Agenda");
        settle();
        // Security Panel is on day 1 of My Agenda because the sample has it joined.
        Fragment day2 = day(shownFragment(dashboard), 1);
        joinButton(day2, "Security Panel").performClick();
        // Declining to leave keeps the session listed and selected; confirming below removes the
        // reservation node.
        answerDialog(R.id.text_button_negative);
        assertEquals("Security Panel", texts(sessions(day2), R.id.text_session_name));
        assertTrue(joinButton(day2, "Security Panel").isSelected());

        joinButton(day2, "Security Panel").performClick();
        answerDialog(R.id.text_button_positive);
        assertNull(valueAt(reservation("sesSecurity")));
    }

    /** Opens a session's details from Day 1 of the Schedule. */
    private static SessionDetailsFragment openDetails(DashboardActivity dashboard, String title) {
        chooseDrawerItem(dashboard, "Schedule");
        settle();
        row(sessions(day(shownFragment(dashboard), 0)), R.id.text_session_name, title)
                .findViewById(R.id.image_button_view_session_details).performClick();
        settle();
        // The cast fails the test if the tap did not open the details screen.
        return (SessionDetailsFragment) shownFragment(dashboard);
    }

    /** Selects a tab of the session details, checks that it stays selected and returns its page. */
    private static <T extends Fragment> T tab(SessionDetailsFragment details, int position, Class<T> type) {
        ViewPager pager = details.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        settle();
        // Checks that the pager stayed on the chosen tab through settling before the page is
        // taken.
        assertEquals(position, pager.getCurrentItem());
        // The page comes from the adapter's getItem and is cast to the expected type, so a
        // different fragment on that tab throws ClassCastException.
        return type.cast(((FragmentPagerAdapter) pager.getAdapter()).getItem(position));
    }

    private static String text(View view, int textId) {
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    @Test
    public void sessionDetailsShowTheSessionItsSpeakersAndCalendarAndCountViews() {
        DashboardActivity dashboard = dashboard();
        SessionDetailsFragment details = openDetails(dashboard, "Opening Keynote");
        View page = tab(details, 0, SessionInnerDetailsFragment.class).getView();
        // The expected date and time text is formatted in the UTC default set before each test.
        assertEquals("Mar 10, 2030 | 2:00 AM - 3:00 AM", text(page, R.id.text_session_date_time));
        assertEquals("Hall A", text(page, R.id.text_session_venue_duration));
        assertEquals("Welcome and the year ahead.", text(page, R.id.text_session_summary));
        assertEquals("Cloud", text(page, R.id.text_session_related_topics));
        assertEquals("Ana Santos, Bea Santos, Carlo Reyes",
                texts((RecyclerView) page.findViewById(R.id.recycler_view_session_speakers), R.id.text_person_name));
        // Opening the details has raised the session's android view counter to 1 in the database.
        assertEquals(1L, valueAt(root().child("event-sessions").child(EVENT_ID).child("session1").child("views").child("android")));
        // Open to all: nothing to join.
        assertEquals(View.GONE, details.getView().findViewById(R.id.image_button_join_session).getVisibility());

        details.getView().findViewById(R.id.button_add_to_calendar).performClick();
        Intent calendar = nextStarted(dashboard);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Opening Keynote", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1899338400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Hall A", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // The workshop can be joined from its details, but not once it is about to start.
        moveEvent(-2);
        dashboard = dashboard();
        details = openDetails(dashboard, "Cloud Native Workshop");
        details.getView().findViewById(R.id.image_button_join_session).performClick();
        assertEquals(dashboard.getString(R.string.error_message_session_joining_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveQaListsQuestionsByLikesLikesUnlikesAndAsks() {
        DashboardActivity dashboard = dashboard();
        SessionLiveQaFragment qa = tab(openDetails(dashboard, "Opening Keynote"), 1, SessionLiveQaFragment.class);
        RecyclerView questions = qa.getView().findViewById(R.id.recycler_view_session_questions);
        // The expected order follows the like counts in the sample data.
        assertEquals("How do we scale the talks online?, What comes next year?", texts(questions, R.id.text_question));

        // The user's like node for the question whose row is used below.
        DatabaseReference myLike = root().child("event-session-question-likes").child(EVENT_ID).child("session1")
                .child("qstRoadmap").child(UID);
        View like = row(questions, R.id.text_question, "What comes next year?").findViewById(R.id.image_button_question_like);
        // One button toggles: the first tap writes true and the second removes the node.
        like.performClick();
        assertEquals(true, valueAt(myLike));
        like.performClick();
        assertNull(valueAt(myLike));

        qa.getView().findViewById(R.id.text_write_question_button).performClick();
        // The question screen is built from the intent the Live Q&A tab started.
        WriteQuestionActivity ask = Robolectric.buildActivity(WriteQuestionActivity.class, nextStarted(dashboard)).setup().get();
        ((TextView) ask.findViewById(R.id.edit_text_question)).setText("Will the slides be shared?");
        ask.onOptionsItemSelected(new RoboMenuItem(R.id.item_post_question));
        settle();
        // Posting finishes the question screen; after settling, the new question appears last in
        // the list that is still open.
        assertTrue(ask.isFinishing());
        assertEquals("How do we scale the talks online?, What comes next year?, Will the slides be shared?",
                texts(questions, R.id.text_question));

        // A question taken down leaves the list.
        root().child("event-session-questions").child(EVENT_ID).child("session1").child("qstRoadmap").setValue(null);
        settle();
        assertEquals("How do we scale the talks online?, Will the slides be shared?", texts(questions, R.id.text_question));
    }

    @Test
    public void liveQaOpensForASessionNotRatableWhereAskAndLikeFollowOneParticipationRule() {
        // Seeded under the workshop before the dashboard is built, with another person as the
        // asker.
        Map<String, Object> question = new HashMap<>();
        question.put("asked_by", "spkAna");
        question.put("question", "Which base image?");
        question.put("created_at_timestamp", 1899345900000L);
        root().child("event-session-questions").child(EVENT_ID).child("sesCloud").child("qstImages").setValue(question);
        DashboardActivity dashboard = dashboard();
        SessionLiveQaFragment qa = tab(openDetails(dashboard, "Cloud Native Workshop"), 1, SessionLiveQaFragment.class);
        RecyclerView questions = qa.getView().findViewById(R.id.recycler_view_session_questions);
        DatabaseReference myLike = root().child("event-session-question-likes").child(EVENT_ID).child("sesCloud")
                .child("qstImages").child(UID);

        // Not checked in: neither asking nor liking.
        qa.getView().findViewById(R.id.text_write_question_button).performClick();
        View like = row(questions, R.id.text_question, "Which base image?").findViewById(R.id.image_button_question_like);
        like.performClick();
        idle(100);
        // Two toasts, one from each tap, with the prohibited-interaction message as the latest.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(dashboard.getString(R.string.error_message_prohibited_interaction_session), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(dashboard));
        assertNull(valueAt(myLike));
        // The like stays enabled after a refusal, so it can be tapped again once the user has
        // checked in.
        assertTrue(like.isEnabled());

        // The attendance log of a check-in makes the user a participant for both.
        reservation("sesCloud").child("logs").child("checkin").setValue(1899345700000L);
        settle();
        like.performClick();
        assertEquals(true, valueAt(myLike));
        qa.getView().findViewById(R.id.text_write_question_button).performClick();
        assertEquals(WriteQuestionActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
    }

    /** Writes a review from the My Review tab and hands its result back, as the system would. */
    private static void review(DashboardActivity dashboard, View myReview, int stars, String text) {
        // Opens the write screen from the tab and builds it from the intent that was started.
        myReview.findViewById(R.id.textview_write_review_button).performClick();
        Intent request = nextStarted(dashboard);
        WriteReviewActivity write = Robolectric.buildActivity(WriteReviewActivity.class, request).setup().get();
        ((RatingBar) write.findViewById(R.id.rating_bar_review)).setRating(stars);
        ((TextView) write.findViewById(R.id.edit_text_review)).setText(text);
        write.onOptionsItemSelected(new RoboMenuItem(R.id.item_write_review));
        // Idles 3.5 seconds after posting so the write screen has finished.
        idle(3500);
        assertTrue(write.isFinishing());
        // The write screen's result code and data are delivered to the dashboard by hand for the
        // request that started it.
        shadowOf(dashboard).receiveResult(request, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        idle(500);
    }

    @Test
    public void aSessionReviewIsSavedAndShownWithTheNewRating() {
        DashboardActivity dashboard = dashboard();
        View myReview = tab(openDetails(dashboard, "Opening Keynote"), 2, ScheduleMyReviewFragment.class).getView();
        // The review layout stays hidden while the user has no review.
        assertEquals(View.GONE, myReview.findViewById(R.id.layout_speaker_review).getVisibility());

        review(dashboard, myReview, 4, "Clear and short.");
        DatabaseReference saved = root().child("event-session-ratings").child(EVENT_ID).child("session1").child(UID);
        // The rating is stored as a whole number and read back as a long.
        assertEquals(4L, valueAt(saved.child("rating")));
        assertEquals("Clear and short.", valueAt(saved.child("review")));
        assertEquals(View.VISIBLE, myReview.findViewById(R.id.layout_speaker_review).getVisibility());
        assertEquals("Clear and short.", text(myReview, R.id.textview_review));
        // After the result comes back, the tab shows the new text and star count.
        assertEquals(4f, ((RatingBar) myReview.findViewById(R.id.rating_bar_review)).getRating(), 0f);

        // A changed review comes back as written, not as the review the screen was given.
        review(dashboard, myReview, 2, "Too short.");
        assertEquals("Too short.", text(myReview, R.id.textview_review));
        assertEquals(2f, ((RatingBar) myReview.findViewById(R.id.rating_bar_review)).getRating(), 0f);
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first search in child order that returns the first RecyclerView found, the view
        // itself included, or null if there is none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
