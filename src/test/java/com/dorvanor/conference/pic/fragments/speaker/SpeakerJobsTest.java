/*
 * Tests the speaker screens over the sample data and helpers that AppTest supplies. A test may
 * first change stored data through root() or upload a photo, then opens the dashboard and walks
 * from the speakers list to the details, the speaker's sessions and the session details, checking
 * the fragment shown and its texts. The review test uses a dashboard controller, because
 * writeReview has to pause, stop, restart and resume the dashboard around the review screen it
 * builds by hand. row, writeReview and browserFor are public and static, so other test classes can
 * call them.
 */
package com.dorvanor.conference.pic.fragments.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.review.WriteReviewActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.SpeakerAdapter;
import com.dorvanor.conference.pic.fragments.session.SessionDetailsFragment;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** The speakers list with photos, a speaker's details and sessions with their topics, and a review. */
public class SpeakerJobsTest extends AppTest {

    @Test
    public void speakersListOpensDetailsAndTheSpeakersSessionsWithTheirTopics() {
        // Uploads a one-byte file under the event's speakers folder, named by one speaker's key,
        // so only that speaker gets a photo URL.
        FirebaseStorage.getInstance().getReference().child("events/event2026/speakers/spkSantos.jpg")
                .putBytes(new byte[]{1}, null);
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Speakers");

        // Sorted by first name, not by key (spkAna, spkBen, spkReyes, spkSantos); the photo comes from the event's
        // speakers folder.
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        SpeakerAdapter speakers = (SpeakerAdapter) list.getAdapter();
        // The expected order is by first name; each entry is compared by index against the
        // adapter's data.
        String[] firstNames = {"Ana", "Bea", "Ben", "Carlo"};
        for (int i = 0; i < firstNames.length; i++) {
            assertEquals(firstNames[i], speakers.getData().get(i).getSpeakerUserObject().getFirstName());
        }
        // Index 1 is the speaker whose key names the uploaded file; index 3 has no file, so it has
        // no URL.
        assertNotNull(speakers.getData().get(1).getSpeakerUserObject().getImageUrl());
        assertNull(speakers.getData().get(3).getSpeakerUserObject().getImageUrl());

        // Finds the row by its shown name and clicks its layout to open the details.
        row(list, R.id.text_person_name, "Bea Santos").findViewById(R.id.layout_speaker).performClick();
        // Lets the fragment transaction run before the shown fragment is checked.
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof SpeakerDetailsFragment);
        assertEquals("Bea Santos", text(dashboard, R.id.text_person_name));
        assertEquals("Builds cloud platforms.", text(dashboard, R.id.textview_speaker_biography));

        dashboard.findViewById(R.id.textview_go_to_session_button).performClick();
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof SpeakerSessionsListFragment);
        RecyclerView sessions = dashboard.findViewById(R.id.recycler_view_sessions);
        View keynote = row(sessions, R.id.text_session_name, "Opening Keynote");
        assertTrue(((TextView) keynote.findViewById(R.id.text_session_speaker)).getText().toString().contains("Bea Santos"));

        // The session keywords reach the session's details as its related topics.
        keynote.findViewById(R.id.image_button_view_session_details).performClick();
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof SessionDetailsFragment);
        // The session's keywords are shown as a single topic text in the details.
        assertEquals("Cloud", text(dashboard, R.id.text_session_related_topics));
    }

    @Test
    public void aSpeakerWhoseSessionsAreNotFoundShowsAnEmptySessionList() {
        // Replaces the speaker's session ids with one key that matches no session, so the session
        // lookup finds nothing.
        root().child("event-speakers/event2026/spkSantos/session_ids").setValue(Collections.singletonMap("sessionGone", true));
        DashboardActivity dashboard = dashboard();
        openSpeaker(dashboard, "Bea Santos");
        dashboard.findViewById(R.id.textview_go_to_session_button).performClick();
        idle(1000);

        assertTrue(shownFragment(dashboard) instanceof SpeakerSessionsListFragment);
        // No rows, and the progress bar is hidden, so loading ends even when no session is found.
        assertEquals(0, dashboard.<RecyclerView>findViewById(R.id.recycler_view_sessions).getChildCount());
        assertEquals(View.GONE, dashboard.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aReviewOfASpeakerIsSavedAndShownAndMovesTheSpeakersRating() {
        // A controller is used because writeReview moves the dashboard through its lifecycle.
        ActivityController<DashboardActivity> dashboard = dashboardController();
        openSpeaker(dashboard.get(), "Carlo Reyes");
        // The details pager's second page holds the reviews; before any review the user's own
        // review layout is gone.
        dashboard.get().<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1);
        idle(100);
        assertEquals(View.GONE, dashboard.get().findViewById(R.id.layout_speaker_review).getVisibility());

        dashboard.get().findViewById(R.id.textview_write_review_button).performClick();
        writeReview(dashboard, 5, "Clear and useful");

        // The review is stored under the speaker's key and then the user's UID, so each user has
        // one review path per speaker.
        Map<?, ?> saved = (Map<?, ?>) valueAt("event-speaker-ratings/event2026/spkReyes/" + UID);
        // The stored star count comes back as a Long, hence 5L.
        assertEquals(5L, saved.get("rating"));
        assertEquals("Clear and useful", saved.get("review"));
        assertEquals(View.VISIBLE, dashboard.get().findViewById(R.id.layout_speaker_review).getVisibility());
        assertEquals("Clear and useful", text(dashboard.get(), R.id.textview_review));
        assertEquals("by Juan Dela Cruz", text(dashboard.get(), R.id.textview_review_author));
        assertEquals(5f, dashboard.get().<RatingBar>findViewById(R.id.rating_bar_review).getRating(), 0f);
        // The details' own rating comes back with the review's result: Carlo's one rating of 4 and this 5.
        assertEquals("(2 reviews)", ((TextView) dashboard.get().findViewById(R.id.text_person_ratings_count)).getText().toString());

        // And back in the list.
        chooseDrawerItem(dashboard.get(), "Speakers");
        View carlo = row(dashboard.get().<RecyclerView>findViewById(R.id.recycler_view_list), R.id.text_person_name, "Carlo Reyes");
        assertEquals("(2)", ((TextView) carlo.findViewById(R.id.text_person_ratings_count)).getText().toString());
        // The list's average is (4 + 5) / 2 = 4.5, checked within 0.01.
        assertEquals(4.5f, carlo.<RatingBar>findViewById(R.id.rating_bar_person).getRating(), 0.01f);
    }

    @Test
    public void aSpeakerIsNotReviewedByWhoAttendedNoneOfTheSessions() {
        // Ben's one session is not open to all, and the sample user reserved it but never checked in.
        DashboardActivity dashboard = dashboard();
        openSpeaker(dashboard, "Ben Reyes");
        dashboard.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1);
        idle(100);
        dashboard.findViewById(R.id.textview_write_review_button).performClick();

        // The refusal is only a toast, and no review screen is started for a result.
        assertEquals(dashboard.getString(R.string.error_message_prohibited_write_speaker_review), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivityForResult());
    }

    @Test
    public void aTrackWithoutAColourStillShowsTheSpeakersSessionsAndTheirDetails() {
        // Removes the track's colour code; the list and the details must still show the track's
        // name as the tag.
        root().child("event-tracks/event2026/track1/color_code").setValue(null);
        DashboardActivity dashboard = dashboard();
        openSpeaker(dashboard, "Bea Santos");
        dashboard.findViewById(R.id.textview_go_to_session_button).performClick();
        idle(1000);
        View keynote = row(dashboard.<RecyclerView>findViewById(R.id.recycler_view_sessions), R.id.text_session_name, "Opening Keynote");
        assertEquals("Main Stage", ((TextView) keynote.findViewById(R.id.text_session_tag)).getText().toString());

        keynote.findViewById(R.id.image_button_view_session_details).performClick();
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof SessionDetailsFragment);
        assertEquals("Main Stage", text(dashboard, R.id.text_session_tag));
    }

    /** Opens the details of the named speaker from the drawer's Speakers list. */
    private static void openSpeaker(DashboardActivity dashboard, String name) {
        chooseDrawerItem(dashboard, "Speakers");
        row(dashboard.<RecyclerView>findViewById(R.id.recycler_view_list), R.id.text_person_name, name)
                .findViewById(R.id.layout_speaker).performClick();
        // Lets the details fragment come up before the caller uses it.
        idle(1000);
    }

    /**
     * Goes through the review screen the Dashboard was asked to start: stars, text, send; once it has closed itself,
     * the Dashboard comes back to the front with its result.
     */
    public static void writeReview(ActivityController<DashboardActivity> dashboard, float stars, String review) {
        // The caller must already have clicked the write-review button; otherwise there is no
        // started activity and reading its intent throws.
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
        // Stopped as a device would stop it while the review screen covers it.
        dashboard.pause().stop();
        ActivityController<WriteReviewActivity> screen = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup();
        screen.get().<RatingBar>findViewById(R.id.rating_bar_review).setRating(stars);
        screen.get().<EditText>findViewById(R.id.edit_text_review).setText(review);
        // Sending is done through the screen's menu item, after the stars and text are set.
        shadowOf(screen.get()).clickMenuItem(R.id.item_write_review);
        // Idles long enough for the screen to finish itself after sending; it must be finishing
        // before its result is read.
        idle(3100);
        assertTrue(screen.get().isFinishing());
        // The result is delivered between restart and resume, the point at which an activity
        // receives its result before it resumes.
        dashboard.restart();
        shadowOf(dashboard.get()).receiveResult(intent, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        dashboard.resume();
        // Lets the dashboard reload after the result so that the updated review and rating show.
        idle(1000);
    }

    /** Lets a browser answer links to the given address, as on a device. */
    public static void browserFor(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a handler for that exact VIEW intent, so only links with exactly this URI
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /** The row of a list whose text view shows the given text. */
    public static View row(RecyclerView list, int textId, String text) {
        // Only rows currently laid out as children are searched, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test, naming the text it looked for.
        throw new AssertionError("No row " + text);
    }

    private static String text(DashboardActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

}
