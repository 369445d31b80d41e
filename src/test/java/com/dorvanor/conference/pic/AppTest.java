package com.dorvanor.conference.pic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Base of the app's tests: each starts from stubs/data/sample.json (the pom hands it to the stand-ins), signed out,
 * in a new Application, as a new install would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "juan@example.com";
    public static final String ACCESS_CODE = "ABC123";
    public static final String UID = "uJuanSample0001";
    public static final String EVENT_ID = "event2026";

    @Before
    public void startSignedOut() {
        // The application keeps the signed-in user in a static, which outlives the Application between tests.
        ConferenceApplication.getInstance().setFirebaseUser(null);
    }

    /** Runs the main looper for the given simulated time, so posted and delayed work runs. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DatabaseReference root() {
        return ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
    }

    /** The value stored at a database path, as a single read gives it. */
    public static Object valueAt(String path) {
        return valueAt(root().child(path));
    }

    public static Object valueAt(DatabaseReference reference) {
        final Object[] value = new Object[1];
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle(100);
        return value[0];
    }

    /** Signs in with the sample account and chooses its event, as SignInActivity leaves things for the Dashboard. */
    public static void signIn() {
        FirebaseAuth.getInstance().signInWithCredential(EmailAuthProvider.getCredential(EMAIL, ACCESS_CODE));
        idle(100);
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), EVENT_ID);
    }

    /** The Dashboard of the sample event, signed in, with its event loaded and Info shown. */
    public static DashboardActivity dashboard() {
        return dashboardController().get();
    }

    /** As dashboard(), with its controller, to stop and restart it around another screen as a device does. */
    public static ActivityController<DashboardActivity> dashboardController() {
        signIn();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        idle(1000);
        return controller;
    }

    /** Chooses a drawer item by its title, as a tap in the drawer does, and waits for the screen to load. */
    public static void chooseDrawerItem(DashboardActivity activity, String title) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                idle(1000);
                return;
            }
        }
        throw new AssertionError("No drawer item " + title);
    }

    /** The screen shown in the Dashboard's fragment container. */
    public static Fragment shownFragment(DashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Brings up a scanner's camera preview: its surface appears, so the screen's CameraSource opens the camera and
     * hands its frames to the detector. Returns that camera.
     */
    public static Camera startPreview(Activity scanner) {
        SurfaceView surface = (SurfaceView) scanner.<ViewGroup>findViewById(R.id.preview).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mCameraSource"), "mCamera");
    }

    /** Shows the text as a QR code to the camera: one NV21 preview frame whose luminance is the code. */
    public static void showCode(Camera camera, String text) throws Exception {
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

    /** The activity the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

}
