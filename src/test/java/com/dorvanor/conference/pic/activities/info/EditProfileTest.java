/*
 * Robolectric tests edit the signed-in user's profile. openEditor goes from the Dashboard's Info
 * menu to my profile and then to the editor. update saves and hands the editor's result back to
 * the Dashboard, the way the device returns it. The tests cover profile fields and topics, a
 * camera photo uploaded to Storage, linking and unlinking Twitter, LinkedIn and Facebook, and the
 * confirm dialogs for switching event and signing out. Values written are checked in the database
 * through valueAt.
 */
package com.dorvanor.conference.pic.activities.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.pic.activities.welcome.EventsListActivity;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Editing my profile from my profile screen, linking and unlinking accounts, signing out, switching event. */
public class EditProfileTest extends AppTest {

    /**
     * Both fields are set by openEditor and read by update, so openEditor must run first in each
     * test.
     */
    private DashboardActivity dashboard;
    private Intent editIntent;

    /** My profile from Info's menu, then its Edit item. */
    private EditProfileActivity openEditor() {
        dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        idle(1000);
        shadowOf(dashboard).clickMenuItem(R.id.item_edit_profile);
        // The request intent is kept so that receiveResult can route the editor's result back to
        // the request that started it.
        editIntent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
    }

    /** Taps Update, then hands the editor's result back to my profile as the device does. */
    private void update(EditProfileActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.item_update_profile);
        idle(1000);
        assertTrue(edit.isFinishing());
        // Only the result code is passed back, with no data intent. The profile screen is expected
        // to refresh from that code alone.
        shadowOf(dashboard).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        idle(1000);
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void setText(Activity activity, int id, String value) {
        text(activity, id).setText(value);
    }

    @Test
    public void fieldsAndTopicsAreSavedAndShownOnReturn() {
        EditProfileActivity edit = openEditor();
        setText(edit, R.id.edit_text_first_name, "Juanito");
        setText(edit, R.id.edit_text_last_name, ""); // an empty name keeps the old one
        setText(edit, R.id.edit_text_company, "Nimbus Labs");
        setText(edit, R.id.edit_text_position, ""); // an empty position is saved empty
        // Only rows already laid out are children of the RecyclerView, so the loop finds Design
        // only if its row is on screen.
        RecyclerView topics = edit.findViewById(R.id.recycler_view_topics);
        for (int i = 0; i < topics.getChildCount(); i++) {
            if (((TextView) topics.getChildAt(i).findViewById(R.id.text_keyword_name)).getText().toString().equals("Design")) {
                topics.getChildAt(i).findViewById(R.id.button_keyword).performClick();
            }
        }
        update(edit);

        String user = "users/" + UID + "/";
        assertEquals("Juanito", valueAt(user + "first_name"));
        // The last name was left empty, so the old value is still stored.
        assertEquals("Dela Cruz", valueAt(user + "last_name"));
        assertEquals("", valueAt(user + "position"));
        // The chosen topic is stored as true under the event's keywords for this user.
        assertEquals(true, valueAt("event-user-keywords/" + EVENT_ID + "/" + UID + "/kw2"));
        assertEquals("Juanito Dela Cruz", text(dashboard, R.id.text_user_name).getText().toString());
        // The profile header shows the company under this view id, not the position that was
        // emptied.
        assertEquals("Nimbus Labs", text(dashboard, R.id.edit_text_position).getText().toString());
        assertEquals("Design", text(dashboard, R.id.text_interested_topics).getText().toString());
    }

    /** Relies on the upload and the read of the profile photo meeting in Storage (helpers/StorageHelper). */
    @Test
    public void aCameraPhotoIsUploadedAndShownOnReturn() {
        // The photo is looked for as a file under the directory named by the firebase.storage
        // system property.
        File shown = new File(System.getProperty("firebase.storage"), "users/" + UID + "/profile.jpg");
        shown.delete(); // storage outlives the test: start without a photo
        EditProfileActivity edit = openEditor();
        // With the camera permission already granted, the take-picture button goes straight to the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // A made-up camera activity is registered for ACTION_IMAGE_CAPTURE with the default
        // category, so the capture intent resolves on the shadow package manager.
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(camera, capture);

        edit.findViewById(R.id.button_change_profile_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_take_picture).performClick();
        Intent shot = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The result carries a 48×48 bitmap in the "data" extra, the way a camera returns a
        // thumbnail.
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        update(edit);

        // A non-empty file proves the upload reached Storage, and the current user now holds an
        // image URL.
        assertTrue(shown.length() > 0);
        assertNotNull(ConferenceApplication.getInstance().getCurrentUser().getImageUrl());
    }

    @Test
    public void twitterIsUnlinkedThenTwitterAndLinkedInLinkAndFacebookReachesItsSdk() throws Exception {
        // Seeding a screen name makes the editor open with Twitter already linked.
        root().child("users").child(UID).child("twitter_screen_name").setValue("juandc");
        EditProfileActivity edit = openEditor();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textview_display_name_twitter).getVisibility());

        edit.findViewById(R.id.button_change_twitter_link).performClick();
        Intent unlinkIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        UnlinkSocialMediaActivity unlink = Robolectric.buildActivity(UnlinkSocialMediaActivity.class, unlinkIntent)
                .setup().get();
        assertEquals("Connected as juandc", text(unlink, R.id.textview_connection_message).getText().toString());
        unlink.findViewById(R.id.button_unlink).performClick();
        assertTrue(unlink.isFinishing());
        // The unlink screen's result code and intent are both handed back, and the editor then
        // hides the Twitter display name.
        shadowOf(edit).receiveResult(unlinkIntent, shadowOf(unlink).getResultCode(), shadowOf(unlink).getResultIntent());
        assertEquals(View.GONE, edit.findViewById(R.id.textview_display_name_twitter).getVisibility());

        // Twitter and LinkedIn sign in as the settings say; LinkedIn's profile comes from a server on this machine.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(
                "{\"siteStandardProfileRequest\": {\"url\": \"https://www.linkedin.com/in/juandelacruz\"}}"));
        server.start();
        // These properties supply the Twitter user, the LinkedIn token and the LinkedIn API base
        // URL for the sign-ins that follow. The base URL points at the local mock server.
        System.setProperty("twitter.user", "juandelacruz");
        System.setProperty("linkedin.token", "token42");
        System.setProperty("linkedin.api.url", server.url("/").toString());
        try {
            edit.findViewById(R.id.button_change_twitter_link).performClick();
            TextView linkedInLabel = edit.findViewById(R.id.textview_label_linked_in);
            // A change in the LinkedIn label's colour is used as the signal that the profile
            // answer has been applied.
            int unlinkedColour = linkedInLabel.getCurrentTextColor();
            edit.findViewById(R.id.button_change_linkedin_link).performClick();
            // The profile GET runs on the HTTP client's thread: the main looper runs until its answer is shown.
            for (int i = 0; i < 500 && linkedInLabel.getCurrentTextColor() == unlinkedColour; i++) {
                Thread.sleep(20);
                idle(20);
            }
            // Waits up to 1 s for the recorded request and checks that the profile was fetched
            // from this path.
            assertEquals("/v1/people/~?format=json", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        } finally {
            // The properties are cleared and the server is shut down even on failure, so later
            // tests do not inherit them.
            System.clearProperty("twitter.user");
            System.clearProperty("linkedin.token");
            System.clearProperty("linkedin.api.url");
            server.shutdown();
        }

        // LinkedIn is linked now: its button opens the unlink screen; not linked, Facebook's starts the SDK's login.
        edit.findViewById(R.id.button_change_linkedin_link).performClick();
        assertEquals(UnlinkSocialMediaActivity.class.getName(),
                shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The Facebook SDK initialises itself through this content provider, so it is set up
        // before the Facebook button is clicked.
        Robolectric.setupContentProvider(FacebookInitProvider.class); // the SDK starts itself so on a device
        edit.findViewById(R.id.button_change_fb_link).performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());

        update(edit);
        // Saving writes both linked accounts: the Twitter user from the property and the profile
        // URL from the mock LinkedIn answer.
        assertEquals("juandelacruz", valueAt("users/" + UID + "/twitter_screen_name"));
        assertEquals("https://www.linkedin.com/in/juandelacruz", valueAt("users/" + UID + "/linkedin_id"));
    }

    /**
     * Clicks the positive button of every dialog fragment still added to the editor. Fragments
     * that remain in the list after being removed are skipped.
     */
    private static void confirm(EditProfileActivity edit) {
        for (Fragment fragment : edit.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                ((DialogFragment) fragment).getDialog().findViewById(R.id.text_button_positive).performClick();
            }
        }
        idle(100);
    }

    @Test
    public void switchEventOpensTheEventsListAndSignOutLeadsToSignIn() {
        EditProfileActivity edit = openEditor();
        edit.findViewById(R.id.button_switch_event).performClick();
        idle(100);
        confirm(edit);
        assertEquals(EventsListActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        // Switching event clears the stored event id to an empty string before the events list
        // opens.
        assertEquals("", ConstantsHelper.getPrefsEventId(edit));

        edit.findViewById(R.id.button_sign_out).performClick();
        idle(100);
        confirm(edit);
        assertEquals(SignInActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        // Signing out leaves FirebaseAuth with no current user, and the sign-in screen opens.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
