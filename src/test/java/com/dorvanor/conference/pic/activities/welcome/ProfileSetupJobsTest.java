/*
 * Walks a single-event user through the welcome steps one screen at a time, building each activity
 * directly and asserting what was written to the database and which screen was started next.
 * generalStep signs in and sets the single-event preference before building the first step, so
 * every test begins from that state. The photo tests feed an in-memory PNG through the content
 * resolver and the gallery dialog, then check the stored object. The session tests seed timestamps
 * a day ahead so a session can still be joined, then answer each confirmation dialog with its
 * positive or negative button.
 */
package com.dorvanor.conference.pic.activities.welcome;

import static com.dorvanor.conference.pic.activities.welcome.SignInJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.Keyword;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The welcome steps of a single-event user: general details, contact details, topics and sessions. */
public class ProfileSetupJobsTest extends AppTest {

    /**
     * One hour in milliseconds, used to place the event and its lab a day ahead.
     */
    private static final long HOUR = 3600000L;

    private final Context app = RuntimeEnvironment.getApplication();

    /** The first welcome step, as sign-in leaves things for a user with one event. */
    private ProfileGeneralDetailsSetupActivity generalStep() {
        // The flag is set after signIn, so this value is the one in place when the step is built;
        // the contact-details test later sets it to false to reach the other route.
        signIn();
        ConstantsHelper.setPrefsSingleEventOnly(app, true);
        ProfileGeneralDetailsSetupActivity general = Robolectric.buildActivity(ProfileGeneralDetailsSetupActivity.class,
                ProfileGeneralDetailsSetupActivity.newIntent(app)).setup().get();
        idle(1000);
        return general;
    }

    /**
     * The cast to TextView lets any text view with the id be filled, EditText included.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the view with the given id in the list row whose text_keyword_name or text_session_name is the text. */
    private static View inRow(RecyclerView list, String text, int id) {
        // Only rows currently attached as children are searched, so a row scrolled out of the
        // RecyclerView would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Keyword rows carry text_keyword_name and session rows text_session_name, so one
            // lookup serves both lists; a row with neither leaves name null and getText would
            // throw.
            TextView name = row.findViewById(R.id.text_keyword_name) != null
                    ? (TextView) row.findViewById(R.id.text_keyword_name) : (TextView) row.findViewById(R.id.text_session_name);
            // contentEquals compares the characters of the CharSequence directly, so spans in the
            // text make no difference.
            if (text.contentEquals(name.getText())) {
                return row.findViewById(id);
            }
        }
        // An AssertionError makes a missing row fail the test with the text that was sought.
        throw new AssertionError("No row " + text);
    }

    /** Picks an 8x8 photo in the gallery, handed back under the given URI; returns the intent that asked for it. */
    private static Intent pickPhoto(ProfileGeneralDetailsSetupActivity general, String uri) {
        // An 8x8 ARGB bitmap compressed to PNG gives a small valid image whose width the upload
        // test can check after decoding.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse(uri);
        // The supplier builds a new stream on every call, so the app can open the URI more than
        // once.
        shadowOf(general.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(png.toByteArray()));
        general.findViewById(R.id.button_change_profile_photo).performClick();
        // The photo button opens a dialog, and its gallery button is what starts the pick.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
        // The pick was started for a result, so it is taken from that queue and answered with
        // RESULT_OK and the photo URI as data.
        Intent pick = shadowOf(general).getNextStartedActivityForResult().intent;
        shadowOf(general).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        return pick;
    }

    @Test
    public void generalDetailsAndAGalleryPhotoAreSavedThenTheContactStepOpens() {
        // The stored object is deleted first, so the upload checks can only pass if this run
        // writes it again.
        File photoObject = new File(System.getProperty("firebase.storage"), "users/" + UID + "/profile.jpg");
        photoObject.delete();
        // Granting before generalStep means the activity is created with storage access already in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileGeneralDetailsSetupActivity general = generalStep();
        type(general, R.id.edit_text_company, "New Corp");
        type(general, R.id.edit_text_position, "Architect");

        // A photo picked in the gallery.
        assertEquals(Intent.ACTION_CHOOSER, pickPhoto(general, "content://media/external/images/media/7").getAction());

        // Next saves the typed fields and uploads the photo; idle gives those writes time to
        // finish before they are read back.
        general.findViewById(R.id.button_next).performClick();
        idle(1000);
        assertEquals("New Corp", valueAt("users/" + UID + "/company"));
        assertEquals("Architect", valueAt("users/" + UID + "/position"));
        // Uploaded where every screen reads a user's photo.
        assertTrue(StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), UID)
                .getDownloadUrl().isSuccessful());
        // started skips intents without a component and returns the first screen of this app
        // started after the tap.
        assertEquals(ProfileContactDetailsSetupActivity.class.getName(), started(general));
        // Whatever dialog was shown last must be dismissed by the time the next step starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPhotoWhoseUriNamesFilesIsUploaded() {
        File photoObject = new File(System.getProperty("firebase.storage"), "users/" + UID + "/profile.jpg");
        photoObject.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileGeneralDetailsSetupActivity general = generalStep();
        // A URI under the files collection rather than images, so this path through the picker is
        // covered too.
        pickPhoto(general, "content://media/external/files/7");

        general.findViewById(R.id.button_next).performClick();
        idle(1000);
        // A decoded width of 8 shows the picked bitmap's bytes, not just some object, reached
        // storage.
        assertEquals(8, BitmapFactory.decodeFile(photoObject.getPath()).getWidth());
    }

    @Test
    public void contactDetailsAreSavedThenTheTopicStepOpensWhenTheEventIsKnown() {
        generalStep();
        // Built without newIntent; generalStep has already signed in and set the single-event flag
        // this step is checked against.
        ProfileContactDetailsSetupActivity contact = Robolectric.buildActivity(ProfileContactDetailsSetupActivity.class)
                .setup().get();
        type(contact, R.id.edit_text_email, "juan.dc@example.com");
        type(contact, R.id.edit_text_contact_number, "+63 911 111 1111");
        // With the single-event flag true, Next must open the topic step.
        contact.findViewById(R.id.button_next).performClick();
        idle(1000);
        assertEquals("juan.dc@example.com", valueAt("users/" + UID + "/email"));
        assertEquals("+63 911 111 1111", valueAt("users/" + UID + "/contact_number"));
        assertEquals(ProfileKeywordsSetupActivity.class.getName(), started(contact));

        // With several events none is chosen yet: the events list comes next.
        ConstantsHelper.setPrefsSingleEventOnly(app, false);
        // The same tap with the flag now false must route to the events list; the fields are
        // unchanged, so only the destination differs.
        contact.findViewById(R.id.button_next).performClick();
        idle(1000);
        assertEquals(EventsListActivity.class.getName(), started(contact));
    }

    @Test
    public void topicsAreSavedAndASessionOfATopicIsJoinedAndLeft() {
        // The event and its lab take place tomorrow, so the lab can still be joined.
        long start = System.currentTimeMillis() + 24 * HOUR;
        // The event runs ten hours from start and the lab one to two hours into it; with start at
        // now + 86,400,000 ms the lab begins at now + 90,000,000 ms and ends at now + 93,600,000
        // ms.
        root().child("events/" + EVENT_ID + "/start_timestamp").setValue(start);
        root().child("events/" + EVENT_ID + "/end_timestamp").setValue(start + 10 * HOUR);
        root().child("event-sessions/" + EVENT_ID + "/sessionCloudLab/start_timestamp").setValue(start + HOUR);
        root().child("event-sessions/" + EVENT_ID + "/sessionCloudLab/end_timestamp").setValue(start + 2 * HOUR);
        // Seeding comes before the screens are built, so they load the updated times.
        generalStep();

        ProfileKeywordsSetupActivity topics = Robolectric.buildActivity(ProfileKeywordsSetupActivity.class,
                ProfileKeywordsSetupActivity.newIntent(app)).setup().get();
        // With no topic chosen yet, Next starts nothing, and started returns null.
        topics.findViewById(R.id.button_next).performClick();
        assertNull(started(topics));
        // Security is tapped; below, it must be stored under kw3 as true while kw1 stays absent.
        inRow(topics.findViewById(R.id.recycler_view_topics), "Security", R.id.button_keyword).performClick();
        topics.findViewById(R.id.button_next).performClick();
        idle(1000);
        assertEquals(true, valueAt("event-user-keywords/" + EVENT_ID + "/" + UID + "/kw3"));
        assertNull(valueAt("event-user-keywords/" + EVENT_ID + "/" + UID + "/kw1"));

        ProfileChooseSelectedKeywordsSetupActivity choose = Robolectric.buildActivity(
                ProfileChooseSelectedKeywordsSetupActivity.class, nextStartedIntent(topics)).setup().get();
        RecyclerView chosen = choose.findViewById(R.id.recycler_view_sessions);
        // Only the chosen topic is listed, hence a single row.
        assertEquals(1, chosen.getChildCount());
        // Tapping the topic's button starts the sessions screen for that topic.
        inRow(chosen, "Security", R.id.button_keyword).performClick();
        ProfileSessionsSetupActivity sessions = Robolectric.buildActivity(ProfileSessionsSetupActivity.class,
                nextStartedIntent(choose)).setup().get();
        idle(1000);

        RecyclerView list = sessions.findViewById(R.id.recycler_view_sessions);
        // Joining asks for confirmation in a dialog, and its positive button confirms.
        inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive).performClick();
        idle(1000);
        // A join is written on both sides, the participant under the session and the session under
        // the participant, and the row's button turns selected.
        assertEquals("reserved", valueAt("event-session-participants/" + EVENT_ID + "/sessionCloudLab/" + UID + "/type"));
        assertEquals(true, valueAt("event-participant-sessions/" + EVENT_ID + "/" + UID + "/sessionCloudLab"));
        assertTrue(inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).isSelected());

        // A second tap on the selected button leaves; once confirmed, both entries are removed and
        // the button is no longer selected.
        inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive).performClick();
        idle(1000);
        assertNull(valueAt("event-session-participants/" + EVENT_ID + "/sessionCloudLab/" + UID));
        assertNull(valueAt("event-participant-sessions/" + EVENT_ID + "/" + UID + "/sessionCloudLab"));
        assertFalse(inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).isSelected());

        // The last step opens the Dashboard and sets the skip-welcome preference.
        sessions.findViewById(R.id.button_next).performClick();
        assertEquals(DashboardActivity.class.getName(), started(sessions));
        assertTrue(ConstantsHelper.getSkipWelcomePage(app));
    }

    @Test
    public void aLeaveThatIsCancelledKeepsTheSessionJoined() {
        // The same future schedule as the previous test, so the lab can still be left.
        long start = System.currentTimeMillis() + 24 * HOUR;
        root().child("events/" + EVENT_ID + "/start_timestamp").setValue(start);
        root().child("events/" + EVENT_ID + "/end_timestamp").setValue(start + 10 * HOUR);
        root().child("event-sessions/" + EVENT_ID + "/sessionCloudLab/start_timestamp").setValue(start + HOUR);
        root().child("event-sessions/" + EVENT_ID + "/sessionCloudLab/end_timestamp").setValue(start + 2 * HOUR);
        // The user is seeded as already reserved, so the row must start selected without any tap.
        root().child("event-session-participants/" + EVENT_ID + "/sessionCloudLab/" + UID + "/type").setValue("reserved");
        generalStep();

        // The sessions screen is built directly for Security, with it as the only chosen topic.
        Keyword security = new Keyword("kw3", "Security");
        ProfileSessionsSetupActivity sessions = Robolectric.buildActivity(ProfileSessionsSetupActivity.class,
                ProfileSessionsSetupActivity.newIntent(app, security, new ArrayList<>(Collections.singletonList(security))))
                .setup().get();
        idle(1000);
        RecyclerView list = sessions.findViewById(R.id.recycler_view_sessions);
        assertTrue(inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).isSelected());

        inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).performClick();
        idle(100);
        // The negative button cancels the leave, so the reservation and the selected state both
        // stay.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_button_negative).performClick();
        idle(1000);
        assertEquals("reserved", valueAt("event-session-participants/" + EVENT_ID + "/sessionCloudLab/" + UID + "/type"));
        assertTrue(inRow(list, "Secure Cloud Lab", R.id.image_button_join_session).isSelected());
    }

    /**
     * Loops past intents with no component; a screen must have been started, since a null intent
     * would make getComponent throw.
     */
    private static Intent nextStartedIntent(Activity activity) {
        Intent intent = nextStarted(activity);
        while (intent.getComponent() == null) {
            intent = nextStarted(activity);
        }
        return intent;
    }
}
