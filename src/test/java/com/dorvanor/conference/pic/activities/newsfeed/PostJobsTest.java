/*
 * Drives the news feed end to end: writing a post from the feed, adding a camera or gallery photo
 * through the filter screen, commenting, liking, and deleting one's own post. Each test builds
 * activities by hand. `follow` takes the next for-result start of an activity, checks its class
 * and request code, and keeps it in `asked`. `giveBack` then returns the finished activity's
 * result against that request, so each `giveBack` must come after the `follow` it answers. Files
 * are written under the storage directory named by a system property, and the tests check there
 * for uploaded photos. `settle` gives background image loading time to finish.
 */
package com.dorvanor.conference.pic.activities.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.camera.GalleryActivity;
import com.dorvanor.conference.pic.camera.NewCameraActivity;

import org.junit.Test;

import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Writing a post, with a photo from the camera (through the event's filters) or the gallery; comments. */
public class PostJobsTest extends AppTest {

    /**
     * Set by `openFeed` and `writePostWithPermissions`; `follow` and `giveBack` use it as the
     * activity that asked.
     */
    private DashboardActivity dashboard;
    /**
     * Holds only the latest request, so a second `follow` replaces it. A `giveBack` must therefore
     * answer the most recent `follow`.
     */
    private ShadowActivity.IntentForResult asked;

    /**
     * Sets `dashboard` as a side effect, so tests that call this can then `follow` from it.
     */
    private RecyclerView openFeed() {
        dashboard = dashboard();
        chooseDrawerItem(dashboard, "News Feed");
        return dashboard.findViewById(R.id.recycler_view_news_feed);
    }

    /** A row as the list's adapter binds it at that position. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // A new holder is created and bound for any position, so rows the screen hasn't laid out
        // can be read. The raw `Adapter` type is why the unchecked warning is suppressed.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Starts what the activity asked for with the given request code (its low 16 bits, for a fragment's). */
    private <T extends Activity> T follow(Activity from, Class<T> type, int requestCode) {
        asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        // A request started from a fragment carries extra bits above the low 16. For example,
        // 65637 & 0xffff gives 101, the feed's code.
        assertEquals(requestCode, asked.requestCode & 0xffff);
        return Robolectric.buildActivity(type, asked.intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that asked for it. */
    private void giveBack(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // Passes both the result code and the result intent, since the gallery returns its photo
        // in the intent.
        shadowOf(to).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the main looper while Picasso decodes on its own threads. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 50 ms sleep and a 50 ms looper run, about a second in all. This lets
        // work on other threads finish and post back to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /** The key of the post with this content, or null. */
    private static String postKey(String content) {
        // Scans every post under the event. If two posts share content, the key of the last one in
        // iteration order wins, so each test uses distinct content.
        String key = null;
        for (Map.Entry<?, ?> post : ((Map<?, ?>) valueAt("event-posts/" + EVENT_ID)).entrySet()) {
            if (content.equals(((Map<?, ?>) post.getValue()).get("content"))) {
                key = (String) post.getKey();
            }
        }
        return key;
    }

    private static File stored(String path) {
        // Resolves a path under the directory named by the `firebase.storage` system property, the
        // same layout the assertions read uploaded photos from.
        return new File(System.getProperty("firebase.storage"), path);
    }

    private static File writeFile(File file) throws Exception {
        // Creates missing parent directories so the stream can open a file in a fresh folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        return file;
    }

    private WritePostActivity writePostWithPermissions() {
        dashboard = dashboard();
        // Grants camera and storage permissions up front, so the write screen never stops to ask
        // for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built directly rather than from the feed, so no request is in `asked` yet. Later
        // `follow` calls then start from the write screen.
        return Robolectric.buildActivity(WritePostActivity.class, WritePostActivity.newIntent(dashboard)).setup().get();
    }

    /** The write screen of an event with one camera filter, a frame stored as a file. */
    private WritePostActivity writePostWithAFilter() throws Exception {
        File frame = writeFile(stored("test-filters/frame.png"));
        // The filter URL is stored before the write screen is built, so the screen finds exactly
        // one event filter.
        root().child("event-camera-filters/" + EVENT_ID + "/filterFrame/url").setValue(Uri.fromFile(frame).toString());
        return writePostWithPermissions();
    }

    private static void post(WritePostActivity write, String content) throws InterruptedException {
        ((TextView) write.findViewById(R.id.edit_text_post)).setText(content);
        shadowOf(write).clickMenuItem(R.id.item_write_post);
        // The post saves asynchronously, so the test waits before checking the toast and whether
        // the screen is finishing.
        settle();
    }

    @Test
    public void aPostWrittenFromTheFeedIsShownThere() throws Exception {
        RecyclerView feed = openFeed();
        dashboard.findViewById(R.id.textview_write_post_button).performClick();
        WritePostActivity write = follow(dashboard, WritePostActivity.class, 101);

        // Whitespace-only content is rejected with a toast, and the screen stays open.
        post(write, "   ");
        assertEquals("Please input valid content", ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());

        // The content is padded on both sides; the assertions below show it stored and displayed
        // trimmed.
        post(write, "  Hello from the test  ");
        assertEquals("Successfully written a post!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        giveBack(dashboard, write);
        idle(1000);

        assertEquals("Hello from the test", text(row(feed, 0), R.id.textview_post_message));
        assertEquals("Juan Dela Cruz", text(row(feed, 0), R.id.textview_post_user_name));
        // The author is the signed-in user, found by the post's content rather than by a known
        // key.
        assertEquals(UID, valueAt("event-posts/" + EVENT_ID + "/" + postKey("Hello from the test") + "/author_id"));
    }

    @Test
    public void aCameraPhotoPassesTheEventsFiltersAndIsStoredWhereTheFeedReadsIt() throws Exception {
        WritePostActivity write = writePostWithAFilter();

        write.findViewById(R.id.image_button_camera).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_take_photo_button).performClick();
        // Camera requests use code 200 and the filter/gallery screen uses 201, and taking a photo
        // leads on to the latter.
        NewCameraActivity camera = follow(write, NewCameraActivity.class, 200);
        camera.findViewById(R.id.btn_take_photo).performClick();
        giveBack(write, camera);
        GalleryActivity gallery = follow(write, GalleryActivity.class, 201);
        settle();

        // Back from the filters goes back to the camera.
        gallery.onBackPressed();
        giveBack(write, gallery);
        // After leaving the filter screen with back, the write screen starts the camera again with
        // request 200.
        camera = follow(write, NewCameraActivity.class, 200);
        camera.findViewById(R.id.btn_take_photo).performClick();
        giveBack(write, camera);
        gallery = follow(write, GalleryActivity.class, 201);
        settle();

        // "NONE" and the event's filter; the photo is saved with the filter laid over it.
        ViewPager filters = gallery.findViewById(R.id.viewPager);
        // Two pages: a "NONE" page plus the one stored filter. The foreground list shows the same
        // count.
        assertEquals(2, filters.getAdapter().getCount());
        assertEquals(2, ((RecyclerView) gallery.findViewById(R.id.recycler_view_filters_foreground)).getAdapter().getItemCount());
        // Page 1 is the event's filter, so the saved photo has the frame over it.
        filters.setCurrentItem(1);
        settle();
        shadowOf(gallery).clickMenuItem(R.id.item_save_gallery);
        giveBack(write, gallery);
        settle();
        assertEquals(View.VISIBLE, write.findViewById(R.id.image_post_photo).getVisibility());

        post(write, "A photo from the camera");
        assertEquals("Successfully written a post!", ShadowToast.getTextOfLatestToast());
        assertTrue(write.isFinishing());
        String key = postKey("A photo from the camera");
        // The uploaded photo is named after the post key under the event's posts folder.
        assertTrue(stored("events/" + EVENT_ID + "/posts/" + key + ".jpg").isFile());
    }

    @Test
    public void aGalleryPhotoCanBeChosenAndRemovedBeforePosting() throws Exception {
        WritePostActivity write = writePostWithPermissions();
        write.findViewById(R.id.image_button_camera).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_open_camera_roll_button).performClick();
        GalleryActivity gallery = follow(write, GalleryActivity.class, 201);
        // The gallery screen starts a system chooser for a picture as soon as it is built.
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Uri picked = Uri.fromFile(writeFile(stored("test-gallery/picked.jpg")));
        // Returns a file URI as the picked image; the media-store test below covers content URIs.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();

        shadowOf(gallery).clickMenuItem(R.id.item_save_gallery);
        giveBack(write, gallery);
        settle();
        assertEquals(View.VISIBLE, write.findViewById(R.id.image_post_photo).getVisibility());

        // Removing the photo hides the preview, and the post that follows uploads no image under
        // its key.
        write.findViewById(R.id.image_remove_photo).performClick();
        assertEquals(View.GONE, write.findViewById(R.id.image_post_photo).getVisibility());
        post(write, "No photo after all");
        assertTrue(write.isFinishing());
        assertFalse(stored("events/" + EVENT_ID + "/posts/" + postKey("No photo after all") + ".jpg").exists());
    }

    @Test
    public void commentsAreListedAndAddedAfterTheConfirmDialog() throws Exception {
        RecyclerView feed = openFeed();
        // Row 4 of the fixture feed is post pFeed2, the one the like path below refers to.
        row(feed, 4).findViewById(R.id.textview_comment_button).performClick();
        WriteCommentActivity comments = follow(dashboard, WriteCommentActivity.class, 102);
        idle(1000);

        assertEquals("Anyone up for coffee before the keynote?", text(comments.findViewById(android.R.id.content), R.id.textview_post_message));
        RecyclerView list = comments.findViewById(R.id.recycler_view_comments);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ana Reyes", text(row(list, 0), R.id.textview_comment_username));
        assertEquals("Count me in!", text(row(list, 1), R.id.textview_comment_content));
        assertEquals(View.GONE, comments.findViewById(R.id.progress_bar).getVisibility());
        // Someone else's post has no options.
        assertNull(((Toolbar) comments.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_show_options));

        comments.findViewById(R.id.textview_post_comment_button).performClick();
        idle(100);
        // A blank comment is refused with a toast before any dialog opens.
        assertEquals("You cannot send a blank comment", ShadowToast.getTextOfLatestToast());
        ((TextView) comments.findViewById(R.id.edit_text_comment_box)).setText(" See you there ");
        comments.findViewById(R.id.textview_post_comment_button).performClick();
        idle(100);
        // A non-blank comment opens a confirm dialog, and only its positive button adds the
        // comment. The stored text comes back trimmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_button_positive).performClick();
        idle(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("See you there", text(row(list, 2), R.id.textview_comment_content));
        assertEquals("Juan Dela Cruz", text(row(list, 2), R.id.textview_comment_username));

        // Liked already: a tap unlikes, another likes again.
        String like = "event-post-likes/" + EVENT_ID + "/pFeed2/" + UID;
        // The fixture already has this user's like on pFeed2: the first tap deletes the node, the
        // second writes true.
        comments.findViewById(R.id.textview_post_like_button).performClick();
        idle(100);
        assertNull(valueAt(like));
        comments.findViewById(R.id.textview_post_like_button).performClick();
        idle(100);
        assertEquals(true, valueAt(like));
        assertEquals("Liked", text(comments.findViewById(android.R.id.content), R.id.textview_post_like_button));
    }

    @Test
    public void theAuthorDeletesTheirPostAndTheScreenCloses() throws Exception {
        // The photo file is created before the feed loads, so post pFeed5 shows with its image.
        writeFile(stored("events/" + EVENT_ID + "/posts/pFeed5.jpg"));
        RecyclerView feed = openFeed();
        // Row 1 is pFeed5, the signed-in user's own post, which is why the options item is present
        // below.
        row(feed, 1).findViewById(R.id.textview_comment_button).performClick();
        WriteCommentActivity comments = follow(dashboard, WriteCommentActivity.class, 102);
        idle(1000);

        // No comments: the progress bar still goes; the post keeps its photo.
        assertEquals(0, ((RecyclerView) comments.findViewById(R.id.recycler_view_comments)).getAdapter().getItemCount());
        assertEquals(View.GONE, comments.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, comments.findViewById(R.id.image_post_photo).getVisibility());

        ((Toolbar) comments.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_show_options, 0);
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_post_delete_button).performClick();
        idle(500);
        assertNull(valueAt("event-posts/" + EVENT_ID + "/pFeed5"));
        // The post is deleted at once, but the dialog stays up and the screen closes only after a
        // further wait.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(3000);
        assertTrue(comments.isFinishing());
    }

    @Test
    public void aGalleryPhotoFromTheMediaStoreIsOfferedTheEventsFilters() throws Exception {
        WritePostActivity write = writePostWithAFilter();
        write.findViewById(R.id.image_button_camera).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_open_camera_roll_button).performClick();
        GalleryActivity gallery = follow(write, GalleryActivity.class, 201);
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();

        // The gallery hands back a content URI of the media store, not a file.
        Uri picked = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap is encoded as PNG into memory. The supplier wraps those bytes in a new
        // stream on each open, so repeated reads all start at the beginning.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();

        // A content URI pick still reaches the filter pages: "NONE" plus the event's one filter.
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
