/*
 * Covers the Exhibitors screen: the list, one exhibitor's details, website and review, and the
 * booth QR scan that records a visit. The scan test spans two activities. It taps the dashboard's
 * scan item and takes the for-result intent, then builds ScanQrWithToolbarActivity from that
 * intent with camera permission and one shadow camera. It feeds codes into the preview, then hands
 * the scanner's result back to the dashboard with receiveResult before resuming it. The row,
 * writeReview and browserFor helpers come from SpeakerJobsTest; names and text read what is on
 * screen.
 */
package com.dorvanor.conference.pic.fragments.exhibitors;

import static com.dorvanor.conference.pic.fragments.speaker.SpeakerJobsTest.browserFor;
import static com.dorvanor.conference.pic.fragments.speaker.SpeakerJobsTest.row;
import static com.dorvanor.conference.pic.fragments.speaker.SpeakerJobsTest.writeReview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.qr.barcode.ScanQrWithToolbarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Exhibitors listed by type, their details, website and review, and the booth scan that ticks a booth. */
public class ExhibitorJobsTest extends AppTest {

    @Test
    public void exhibitorsAreListedByNameAndOpenDetailsWebsiteAndAReview() {
        // Prepared with the exact link the website button is expected to open.
        browserFor("https://bytelabs.example.com");
        ActivityController<DashboardActivity> dashboard = dashboardController();
        chooseDrawerItem(dashboard.get(), "Exhibitors");

        // Exhibitors only (no installation, no sponsor), by name ignoring case.
        RecyclerView list = dashboard.get().findViewById(R.id.recycler_view_list);
        // "alto" comes before "Byte" because the order ignores case; a case-sensitive order would
        // put the capital B first.
        assertEquals(Arrays.asList("alto Robotics", "Byte Labs"), names(list));

        row(list, R.id.text_exhibitor_name, "Byte Labs").performClick();
        // The wait lets the details load before their text is read.
        idle(1000);
        assertEquals("Developer tools, booth 1.", text(dashboard.get(), R.id.text_booths_description));
        // The ratings count shows in brackets, here three ratings.
        assertEquals("(3)", text(dashboard.get(), R.id.text_exhibitor_ratings_count));
        dashboard.get().findViewById(R.id.textview_go_to_website_button).performClick();
        assertEquals("https://bytelabs.example.com", nextStarted(dashboard.get()).getDataString());

        dashboard.get().findViewById(R.id.textview_write_review_button).performClick();
        writeReview(dashboard, 5, "Great demos");
        // The saved rating is keyed by exhibitor and then the signed-in user, and it reads back as
        // the long 5 because whole numbers come back from the database as Long.
        Map<?, ?> saved = (Map<?, ?>) valueAt("event-exhibitor-ratings/event2026/ptnByte/" + UID);
        assertEquals(5L, saved.get("rating"));
        assertEquals(View.VISIBLE, dashboard.get().findViewById(R.id.layout_exhibitor_review).getVisibility());
        assertEquals("Great demos", text(dashboard.get(), R.id.textview_review));
    }

    @Test
    public void scanningTheBoothsCodeRecordsTheBoothAndTheListTicksIt() throws Exception {
        ActivityController<DashboardActivity> dashboard = dashboardController();
        chooseDrawerItem(dashboard.get(), "Exhibitors");
        row(dashboard.get().<RecyclerView>findViewById(R.id.recycler_view_list), R.id.text_exhibitor_name, "Byte Labs")
                .performClick();
        idle(1000);
        Toolbar toolbar = dashboard.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.item_scan_qr).isVisible());
        // The scan item is visible while the booth has no recorded visit, and clicking it starts
        // the scanner for a result.
        assertTrue(shadowOf(dashboard.get()).clickMenuItem(R.id.item_scan_qr));
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
        assertEquals(ScanQrWithToolbarActivity.class.getName(), intent.getComponent().getClassName());

        // The dashboard is paused and stopped, as it would be behind another activity, and is
        // restarted only after the scanner has finished.
        dashboard.pause().stop();
        // Camera permission and one camera are added before the scanner is built, so its preview
        // can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<ScanQrWithToolbarActivity> scan = Robolectric.buildActivity(ScanQrWithToolbarActivity.class, intent).setup();
        // The camera returned here is the one that codes are fed into below.
        Camera camera = startPreview(scan.get());

        // Another booth's code is refused and records nothing.
        showCode(camera, "ptnRobo");
        // Polls at most 250 rounds of a 20 ms sleep plus a 10 ms idle, about 7.5 seconds; the
        // sleep gives work off the main looper time to run, and the idle delivers the toast it
        // posts.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertEquals("Sorry! This is an invalid qr code", ShadowToast.getTextOfLatestToast());
        // Nothing is written for the user at all, not only for the other booth.
        assertNull(valueAt("event-participant-exhibitors/event2026/" + UID));

        showCode(camera, "ptnByte");
        // This loop only sleeps, because it reads the database directly rather than anything the
        // main looper delivers; it is bounded at 250 × 20 ms.
        for (int i = 0; i < 250 && valueAt("event-participant-exhibitors/event2026/" + UID + "/ptnByte") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("scanned", ((Map<?, ?>) valueAt("event-participant-exhibitors/event2026/" + UID + "/ptnByte")).get("method"));
        // Over three seconds of idle lets the scanner finish itself with RESULT_OK after the good
        // scan.
        idle(3100);
        assertTrue(scan.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        scan.pause().stop().destroy();

        dashboard.restart();
        // The result is delivered between restart and resume, the order Android uses when an
        // activity returns to the front with a result.
        shadowOf(dashboard.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(scan.get()).getResultIntent());
        dashboard.resume();
        idle(100);
        // Once the booth is recorded, the scan item is hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.item_scan_qr).isVisible());

        // Back returns to the list, where the scanned booth's checkbox is ticked and the unvisited
        // exhibitor's checkbox is gone.
        dashboard.get().onBackPressed();
        idle(1000);
        RecyclerView list = dashboard.get().findViewById(R.id.recycler_view_list);
        assertTrue(row(list, R.id.text_exhibitor_name, "Byte Labs").<CheckBox>findViewById(R.id.checkbox_trade_x).isChecked());
        assertEquals(View.GONE, row(list, R.id.text_exhibitor_name, "alto Robotics").findViewById(R.id.checkbox_trade_x).getVisibility());
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads laid-out children only, so both exhibitors must fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_exhibitor_name)).getText().toString());
        }
        return names;
    }

    private static String text(DashboardActivity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }
}
