package com.dorvanor.conference.pic.qr.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** J4: sign in by QR code, through the camera preview, the ZXing detector stand-in and the tracker. */
public class ScanQrJobsTest extends AppTest {

    /** Shows the text as a QR code to the camera: one NV21 preview frame whose luminance is the code. */
    private static void showCode(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Runs the main looper until the condition holds: the detector works on its own thread. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 1500 && !met; i++) {
            Thread.sleep(20);
            idle(20);
            met = condition.call();
        }
        assertTrue(met);
    }

    @Test
    public void aScannedCodeSignsInAndAnotherCodeIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle(100);
        signIn.findViewById(R.id.image_button_scan_qr_code).performClick();
        Intent scan = nextStarted(signIn);
        ActivityController<ScanQrActivity> controller = Robolectric.buildActivity(ScanQrActivity.class, scan).setup();
        ScanQrActivity activity = controller.get();

        // The preview's surface comes up: the camera opens and feeds its frames to the detector.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraSource"), "mCamera");

        showCode(camera, "https://example.com/not-a-login");
        waitFor(() -> "Sorry! This is an invalid qr code".equals(ShadowToast.getTextOfLatestToast()));

        showCode(camera, "{\"e\":\"" + EMAIL + "\",\"p\":\"" + ACCESS_CODE + "\"}");
        // Signed in, then "Success!" for three seconds, then the profile set-up.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(ProfileGeneralDetailsSetupActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // The token is written where the sign-out deletes it.
        final Object[] token = new Object[1];
        root().child("user-company-registration-tokens/" + UID + "/LLLqj60KfDOEKDj9rrKIuySfmS72/" + Build.getSerial())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        token[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle(100);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token[0]);
    }
}
