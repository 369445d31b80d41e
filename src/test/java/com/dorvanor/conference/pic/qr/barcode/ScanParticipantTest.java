/*
 * Checks that a participant code scanned from the networking screen is saved as a favourite and
 * then shows in both networking lists. The test grants camera permission and registers a camera so
 * the scanner can open, then shares networking data and signs in. It opens the scanner from the
 * dashboard's menu, builds it by hand from the started intent, and feeds a code to its preview. It
 * then polls the database for the favourite and brings the dashboard back to read its lists.
 */
package com.dorvanor.conference.pic.qr.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.fragments.networking.NetworkingJobsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Map;

/** Scanning a participant's code from the networking screen adds them to the favourites. */
public class ScanParticipantTest extends AppTest {

    @Test
    public void aScannedParticipantBecomesAFavourite() throws Exception {
        // The scanner needs both the permission and at least one registered camera to open its
        // preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        NetworkingJobsTest.shareNetworking();
        signIn();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        idle(1000);
        DashboardActivity dashboard = controller.get();
        chooseDrawerItem(dashboard, "Networking");

        NetworkingJobsTest.tapMenuItem(dashboard, R.id.item_scan_qr);
        Intent intent = nextStarted(dashboard);
        assertEquals(ScanQrWithToolbarActivity.class.getName(), intent.getComponent().getClassName());
        // The dashboard is stopped while the scanner covers it and restarted afterwards.
        controller.pause().stop();
        ActivityController<ScanQrWithToolbarActivity> scanner =
                Robolectric.buildActivity(ScanQrWithToolbarActivity.class, intent).setup();
        showCode(startPreview(scanner.get()), "uNetCora0003");

        String favourite = "event-participant-favorites/" + EVENT_ID + "/" + UID + "/uNetCora0003";
        // Polls the database path up to 50 times at 100 ms intervals, because the write completes
        // away from the test thread.
        for (int i = 0; i < 50 && valueAt(favourite) == null; i++) {
            Thread.sleep(100);
        }
        Map<?, ?> written = (Map<?, ?>) valueAt(favourite);
        assertEquals("scanned", written.get("method"));
        // The creation time is stored as a number.
        assertTrue(written.get("created_at_timestamp") instanceof Long);
        // Lets the scanner finish itself after the write.
        idle(3000);
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();

        // Restarting and resuming the dashboard makes it reload, so both lists now include the
        // scanned participant.
        controller.restart().resume();
        idle(2000);
        assertEquals(Arrays.asList("Ana Reyes", "Cora Lim"), NetworkingJobsTest.names(NetworkingJobsTest.tab(dashboard, 1)));
        assertEquals(Arrays.asList("Ana Reyes", "Ben Santos", "Cora Lim"), NetworkingJobsTest.names(NetworkingJobsTest.tab(dashboard, 0)));
    }
}
