package com.dorvanor.conference.pic.qr.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Sign in by QR code, through the camera preview, the ZXing detector stand-in and the tracker. */
public class ScanQrJobsTest extends AppTest {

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

    /** Opens the scanner from the sign-in screen and brings its preview up: the camera feeds the detector. */
    private static ScanQrActivity openScanner() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle(100);
        signIn.findViewById(R.id.image_button_scan_qr_code).performClick();
        ScanQrActivity activity = Robolectric.buildActivity(ScanQrActivity.class, nextStarted(signIn)).setup().get();
        startPreview(activity);
        return activity;
    }

    /** Shows an account's login code; after "Success!" the sign-in screen opens again, and routes. */
    private static SignInActivity signInByCode(ScanQrActivity activity, String email, String accessCode)
            throws Exception {
        showCode(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraSource"), "mCamera"),
                "{\"e\":\"" + email + "\",\"p\":\"" + accessCode + "\"}");
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The phone-state permission is asked for the push token and granted while "Success!" shows.
            waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null && next[0].getComponent() != null);
        assertEquals(SignInActivity.class.getName(), next[0].getComponent().getClassName());
        idle(4000);
        assertNull(nextStarted(activity));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next[0]).setup().get();
        idle(1000);
        return signIn;
    }

    @Test
    public void aScannedCodeSignsInAndRoutesByTheUsersEvents() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Context app = RuntimeEnvironment.getApplication();

        ScanQrActivity activity = openScanner();
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraSource"), "mCamera");
        showCode(camera, "https://example.com/not-a-login");
        waitFor(() -> "Sorry! This is an invalid qr code".equals(ShadowToast.getTextOfLatestToast()));

        // One event: it is kept, the profile set-up opens, and its Skip opens the Dashboard.
        SignInActivity signIn = signInByCode(activity, EMAIL, ACCESS_CODE);
        assertEquals(ProfileGeneralDetailsSetupActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
        assertTrue(ConstantsHelper.getPrefsSingleEventOnly(app));
        assertEquals(EVENT_ID, ConstantsHelper.getPrefsEventId(app));
        ProfileGeneralDetailsSetupActivity setup = Robolectric.buildActivity(ProfileGeneralDetailsSetupActivity.class)
                .setup().get();
        setup.findViewById(R.id.button_skip).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(setup).getComponent().getClassName());
        // The token is written where the sign-out deletes it.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), valueAt("user-company-registration-tokens/" + UID
                + "/LLLqj60KfDOEKDj9rrKIuySfmS72/" + Build.getSerial()));

        // No event: the code's message, and the sign-in screen stays.
        FirebaseAuth.getInstance().signOut();
        ConferenceApplication.getInstance().setFirebaseUser(null);
        signIn = signInByCode(openScanner(), "pedro@example.com", "NOE456");
        assertEquals("Sorry, user is not a participant of the event", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(signIn));
    }
}
