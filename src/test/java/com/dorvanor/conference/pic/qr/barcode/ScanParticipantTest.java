package com.dorvanor.conference.pic.qr.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.fragments.networking.NetworkingJobsTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/** J28: scanning a participant's code from the networking screen adds them to the favourites. */
public class ScanParticipantTest extends AppTest {

    /** A camera preview frame (NV21) showing the QR code of the given text. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void aScannedParticipantBecomesAFavourite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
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
        controller.pause().stop();
        ActivityController<ScanQrWithToolbarActivity> scanner =
                Robolectric.buildActivity(ScanQrWithToolbarActivity.class, intent).setup();
        // The preview's surface appears: the camera starts and its frames go to the detector.
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.get().findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner.get(), "mCameraSource"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameShowing("uNetCora0003", size.width, size.height));

        String favourite = "event-participant-favorites/" + EVENT_ID + "/" + UID + "/uNetCora0003";
        for (int i = 0; i < 50 && valueAt(favourite) == null; i++) {
            Thread.sleep(100);
        }
        Map<?, ?> written = (Map<?, ?>) valueAt(favourite);
        assertEquals("scanned", written.get("method"));
        assertTrue(written.get("created_at_timestamp") instanceof Long);
        idle(3000);
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();

        controller.restart().resume();
        idle(2000);
        assertEquals(Arrays.asList("Ana Reyes", "Cora Lim"), NetworkingJobsTest.names(NetworkingJobsTest.tab(dashboard, 1)));
        assertEquals(Arrays.asList("Ana Reyes", "Ben Santos", "Cora Lim"), NetworkingJobsTest.names(NetworkingJobsTest.tab(dashboard, 0)));
    }
}
