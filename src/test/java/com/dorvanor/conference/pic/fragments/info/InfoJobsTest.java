/*
 * Tests the dashboard's Info screen and the screens it leads to: the event text and logo, the map
 * to the venue with its directions chooser, the activity area image, and the feedback form with
 * its last-day rule. Tests that need storage images write small JPEG files under the folder named
 * by the firebase.storage property and delete them in finally. Form tests move the event dates
 * first with lastDayStartsIn. click and awaitImage idle the main looper, because screens switch
 * and images arrive later.
 */
package com.dorvanor.conference.pic.fragments.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.dorvanor.conference.pic.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Info, the map to the venue, the activity area and the feedback form, from the Dashboard's Info screen. */
public class InfoJobsTest extends AppTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** An image object in the stand-in's storage folder. */
    private static File putImage(String path) throws Exception {
        // The path is resolved under the folder named by the firebase.storage system property, and
        // its parent folders are created first.
        File file = new File(System.getProperty("firebase.storage"), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap compressed at quality 90 gives a real JPEG that the image loader
            // can decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Picasso decodes on its own threads and delivers on the main looper. */
    private static void awaitImage(ImageView view) throws InterruptedException {
        // Polls at most 100 rounds of a 20 ms sleep plus a 20 ms idle, about four seconds, then
        // fails if no drawable has arrived.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertNotNull(view.getDrawable());
    }

    /** Moves the event so its last day starts the given time from now. */
    private static void lastDayStartsIn(long millis) {
        // The end is set one hour (3,600,000 ms) after the start; with -3 × DAY both lie three
        // days back, and with DAY both lie a day ahead.
        root().child("events").child(EVENT_ID).child("start_timestamp").setValue(System.currentTimeMillis() + millis);
        root().child("events").child(EVENT_ID).child("end_timestamp").setValue(System.currentTimeMillis() + millis + 3600000L);
    }

    private static void click(DashboardActivity dashboard, int id) {
        dashboard.findViewById(id).performClick();
        // A second of idle lets the fragment switch and any loading the click starts finish.
        idle(1000);
    }

    @Test
    public void infoShowsTheEventAndEachButtonAndMenuItemOpensItsScreen() throws Exception {
        File banner = putImage("events/" + EVENT_ID + "/banner.jpg");
        // The banner is deleted even if an assertion fails, so later tests do not find it.
        try {
            DashboardActivity dashboard = dashboard();
            assertEquals("A two-day sample conference.",
                    ((TextView) dashboard.findViewById(R.id.text_about_the_event_description)).getText().toString());
            assertTrue(((TextView) dashboard.findViewById(R.id.text_digicon_time_location)).getText().toString()
                    .endsWith(" @ Sample Convention Center, Makati City"));
            awaitImage((ImageView) dashboard.findViewById(R.id.image_event_logo));

            // Each pair holds a view or menu id and the fragment class it should show.
            Object[][] buttons = {{R.id.button_map_to_venue, MapToVenueFragment.class},
                    {R.id.button_view_leaderboards, OptimizedLeaderboardsFragment.class},
                    {R.id.item_view_profile, ProfileFragment.class},
                    {R.id.item_view_notifications, MainNotificationFragment.class}};
            for (Object[] button : buttons) {
                // An id found as a view is clicked directly; otherwise it is clicked as a menu
                // item through the shadow.
                if (dashboard.findViewById((int) button[0]) != null) {
                    click(dashboard, (int) button[0]);
                } else {
                    shadowOf(dashboard).clickMenuItem((int) button[0]);
                    idle(1000);
                }
                assertEquals(button[1], shownFragment(dashboard).getClass());
                // Back must return to Info every time, so each entry starts from the same screen.
                dashboard.onBackPressed();
                idle(1000);
                assertTrue(shownFragment(dashboard) instanceof InfoFragment);
            }
        } finally {
            banner.delete();
        }
    }

    @Test
    public void mapShowsTheVenueAndDirectionsOpenGoogleMapsOrWaze() {
        DashboardActivity dashboard = dashboard();
        click(dashboard, R.id.button_map_to_venue);
        // A one-slot array lets the anonymous callback hand the map out, since it can only use
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) dashboard.findViewById(R.id.map_venue)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Idling lets the map-ready callback run before the map is read.
        idle(100);
        CameraPosition camera = map[0].getCameraPosition();
        // The camera must centre on the venue's coordinates within 1e-9 degrees, at exactly zoom
        // 15.
        assertEquals(14.5547, camera.target.latitude, 1e-9);
        assertEquals(121.0244, camera.target.longitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);

        // Neither app installed: the code's message.
        click(dashboard, R.id.button_get_directions);
        assertEquals(dashboard.getString(R.string.message_no_get_directions_app), ShadowToast.getTextOfLatestToast());

        // Google Maps is added as an installed package, and Waze as an activity with a view filter
        // for the waze scheme, so that both apps appear installed.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(dashboard.getPackageManager()).installPackage(maps);
        ComponentName waze = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("waze");
        shadowOf(dashboard.getPackageManager()).addActivityIfNotPresent(waze);
        shadowOf(dashboard.getPackageManager()).addIntentFilterForActivity(waze, filter);
        // The map screen is left and opened again after the packages are added.
        dashboard.onBackPressed();
        idle(1000);
        click(dashboard, R.id.button_map_to_venue);

        // The Maps link puts the coordinates after loc: with the venue name in brackets; the Waze
        // link passes them as ll with navigate=yes.
        Object[][] apps = {{R.id.button_google_maps, "http://maps.google.com/maps?q=loc:14.5547,121.0244 (Sample Convention Center, Makati City)"},
                {R.id.button_waze, "waze://?ll=14.5547,121.0244&navigate=yes"}};
        for (Object[] app : apps) {
            click(dashboard, R.id.button_get_directions);
            // Each round opens a new sheet through get-directions and taps one app's button in the
            // latest dialog.
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById((int) app[0]).performClick();
            Intent intent = nextStarted(dashboard);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(app[1], intent.getData().toString());
        }
    }

    @Test
    public void activityAreaImageIsShownAndKeptUntilItIsRemoved() throws Exception {
        // Like the banner, the image is deleted in finally; the dashboard variable is declared
        // outside try, so the checks after deletion can use it.
        File image = putImage("events/" + EVENT_ID + "/activity-area.jpg");
        DashboardActivity dashboard;
        try {
            dashboard = dashboard();
            // Right after the dashboard starts, the saved activity-area Uri is the local image
            // file's.
            assertEquals(Uri.fromFile(image), ConstantsHelper.getPrefsActivityAreaUri(dashboard));
            click(dashboard, R.id.button_activity_area);
            assertTrue(shownFragment(dashboard) instanceof ActivityAreaFragment);
            awaitImage((ImageView) dashboard.findViewById(R.id.photo_view_activity_area_map));
        } finally {
            image.delete();
        }
        // Gone from storage: Info hides the button and forgets the image.
        chooseDrawerItem(dashboard, "Info");
        assertEquals(View.GONE, dashboard.findViewById(R.id.button_activity_area).getVisibility());
        assertNull(ConstantsHelper.getPrefsActivityAreaUri(dashboard));
    }

    @Test
    public void infosFeedbackButtonOpensTheFormWhichSubmitsOnce() {
        // The event ended three days ago, so the last day has passed and the form is open.
        lastDayStartsIn(-3 * DAY);
        DashboardActivity dashboard = dashboard();
        click(dashboard, R.id.button_feedback_form);
        assertTrue(shownFragment(dashboard) instanceof FeedbackFragment);

        shadowOf(dashboard).clickMenuItem(R.id.item_submit);
        // Submitting with nothing answered gives the requirements message.
        assertEquals(dashboard.getString(R.string.message_feedback_submission_requirements), ShadowToast.getTextOfLatestToast());
        RecyclerView questions = dashboard.findViewById(R.id.recycler_view_feedback_questions);
        // The answers are rating 4 on the first question and a comment on the second; they read
        // back as the long 4 under fq1 and the text under fq2.
        questions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_layout_button_rating_4).performClick();
        ((EditText) questions.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit_text_comments_suggestions))
                .setText("More coffee");
        shadowOf(dashboard).clickMenuItem(R.id.item_submit);
        idle(1000);

        Map<?, ?> answers = (Map<?, ?>) valueAt("event-participant-feedback-responses/" + EVENT_ID + "/" + UID);
        assertEquals(4L, ((Map<?, ?>) answers.get("fq1")).get("rating"));
        assertEquals("More coffee", ((Map<?, ?>) answers.get("fq2")).get("comment"));

        // After the thank-you countdown the Dashboard returns to Info; a second visit is refused.
        idle(10000);
        assertTrue(shownFragment(dashboard) instanceof InfoFragment);
        chooseDrawerItem(dashboard, "Evaluation Form");
        assertEquals("Your evaluation has already been submitted.",
                ((TextView) dashboard.findViewById(R.id.textview_empty_state_text)).getText().toString());
    }

    @Test
    public void beforeTheLastDayTheFormIsClosedFromInfoAndTheDrawer() {
        // The start is a day ahead, so the last day has not begun and the form stays closed.
        lastDayStartsIn(DAY);
        DashboardActivity dashboard = dashboard();
        click(dashboard, R.id.button_feedback_form);
        assertEquals("Evaluation form will be available on the last day", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(dashboard) instanceof InfoFragment);
        chooseDrawerItem(dashboard, "Evaluation Form");
        TextView message = dashboard.findViewById(R.id.textview_empty_state_text);
        assertEquals("Evaluation form will be available on the last day", message.getText().toString());
        // While closed, the form's question list holds no items.
        assertEquals(0, ((RecyclerView) dashboard.findViewById(R.id.recycler_view_feedback_questions)).getAdapter().getItemCount());
    }
}
