/*
 * Drives the dashboard's camera screen under Robolectric and checks event filters and the shutter.
 * The first test seeds one filter that points at a small local PNG, grants the camera permission
 * by hand and picks the filter from the strip. It then takes a shot with the cache folder replaced
 * by a file, and again with the folder restored, checking the progress view, the stored temp path
 * and the gallery that opens. The second test taps the shutter before the filters have loaded, and
 * await keeps idling until background image work lands.
 */
package com.dorvanor.conference.pic.fragments.separate_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.separate_camera.SeparateCameraGalleryActivity;
import com.dorvanor.conference.pic.camera.FilterFragment;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The event's camera filters over the camera, a capture saved with its filter and shown. */
public class CameraFiltersTest extends AppTest {

    /** Runs the main looper while Picasso and the saver work on their threads, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so this returns at once if it already holds;
        // otherwise it runs up to 500 rounds of a 20 ms sleep followed by idling, about 10 seconds
        // of sleep in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // A condition that is still false after the last round fails the test here instead of
        // letting it carry on.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void captureWithTheEventsFilterIsSavedAndShownAndAFailedSaveFreesTheShutter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An 8 by 8 PNG in the app's files folder serves as the filter image and is reached
        // through a file URI.
        File frame = new File(app.getFilesDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> filter = new HashMap<>();
        filter.put("url", Uri.fromFile(frame).toString());
        filter.put("extension", "png");
        // The entry is written before the dashboard is built, under the event id and the key
        // frame, with the url and extension fields a filter carries.
        root().child("event-camera-filters").child(EVENT_ID).setValue(Collections.singletonMap("frame", filter));

        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Camera");
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        // Only the camera permission is asked for, and the request appears as the next started
        // intent.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(dashboard).getAction());
        // Nothing answers the permission request in a test, so the grant is made on the shadow
        // application and the result is handed to the activity directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(1000);

        // "NONE" and the event's filter; choosing it in the strip shows it over the camera.
        ViewPager overlay = dashboard.findViewById(R.id.viewPager);
        assertEquals(2, overlay.getAdapter().getCount());
        dashboard.findViewById(R.id.btn_show_filters).performClick();
        idle(1000);
        RecyclerView strip = dashboard.findViewById(R.id.recycler_view_filters_foreground);
        // Position 1 of the strip is the seeded filter, because position 0 is NONE; the pager is
        // expected to follow to page 1.
        strip.getChildAt(1).performClick();
        idle(1000);
        assertEquals(1, overlay.getCurrentItem());
        FilterFragment page = (FilterFragment) overlay.getAdapter().instantiateItem(overlay, 1);
        // Waits until the filter page has its image, which is loaded off the main thread.
        await(() -> page.imageView.getDrawable() != null);
        dashboard.findViewById(R.id.btn_change_camera).performClick();

        // A save that fails (the cache folder is taken by a file) starts nothing and leaves the shutter free.
        File cache = app.getCacheDir();
        // The folder is emptied first because deleting a folder that still holds entries fails;
        // only top-level entries are removed here.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        // A plain file with the same name takes the folder's place, so writing the photo into the
        // cache folder fails.
        assertTrue(cache.delete() && cache.createNewFile());
        View shutter = dashboard.findViewById(R.id.btn_take_photo);
        View progress = dashboard.findViewById(R.id.layout_progress_bar);
        shutter.performClick();
        await(() -> progress.getVisibility() == View.GONE);
        // After the failed save, no activity is started and no temp file path is stored.
        assertNull(nextStarted(dashboard));
        assertNull(ConstantsHelper.getPrefsTempFilePath(app));

        assertTrue(cache.delete() && cache.mkdir());
        shutter.performClick();
        // The progress view shows at once on the tap, before the save finishes, and hides again
        // once it does.
        assertEquals(View.VISIBLE, progress.getVisibility());
        await(() -> progress.getVisibility() == View.GONE);
        File photo = new File(ConstantsHelper.getPrefsTempFilePath(app));
        // The path read back from preferences is where the photo went, directly inside the cache
        // folder.
        assertEquals(cache, photo.getParentFile());
        assertTrue(photo.length() > 0);
        Intent gallery = nextStarted(dashboard);
        assertEquals(SeparateCameraGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery is built from the very intent the dashboard started, so it sees the same
        // extras.
        ImageView shown = Robolectric.buildActivity(SeparateCameraGalleryActivity.class, gallery).setup().get()
                .findViewById(R.id.image_view_canvas);
        await(() -> shown.getDrawable() != null);
    }

    @Test
    public void aShutterTapBeforeTheFiltersArriveIsIgnored() throws Exception {
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Camera");
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The shutter is tapped right after the permission result, with no idling in between, so
        // the filters have not loaded yet.
        dashboard.findViewById(R.id.btn_take_photo).performClick();
        idle(1000);
        assertEquals(View.GONE, dashboard.findViewById(R.id.layout_progress_bar).getVisibility());
        // A count of 2 after idling shows that the filters did arrive after the ignored tap.
        assertEquals(2, ((ViewPager) dashboard.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
