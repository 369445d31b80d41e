/*
 * Robolectric tests of the signed-in user's own profile screen, opened from the dashboard's Info
 * menu. Each test seeds the shared test database through root() before the dashboard is built,
 * then opens the profile and reads its views. The first test also catches the QR code image the
 * app writes to the media content provider. It decodes that image with ZXing and checks both the
 * encoded text and the colour at one of the code's finder patterns.
 */
package com.dorvanor.conference.pic.fragments.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** My profile from Info's menu, and my QR code. */
@SuppressWarnings("unchecked")
public class ProfileTest extends AppTest {

    /**
     * Casts the found view to TextView, so an id missing from the shown layout fails the test with
     * an error rather than a wrong value.
     */
    private static String text(DashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsMyDetailsTopicsPointsAndPostsAndMyQrCodeInTheEventColour() throws Exception {
        // Seeds one post by the signed-in user, one chosen topic key and one points record worth
        // 20; the assertions below expect exactly these values back on the profile.
        Map<String, Object> post = new HashMap<>();
        post.put("author_id", UID);
        post.put("content", "Hello from Hall A");
        post.put("created_at_timestamp", 1773110000000L);
        root().child("event-posts").child(EVENT_ID).child("postProfJuan1").setValue(post);
        root().child("event-user-keywords").child(EVENT_ID).child(UID).setValue(Collections.singletonMap("kw1", true));
        root().child("event-participant-points").child(EVENT_ID).child(UID)
                .setValue(Collections.singletonMap("ptProfJuan1", Collections.singletonMap("value", 20L)));
        DashboardActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof ProfileFragment);
        assertEquals("Juan Dela Cruz", text(dashboard, R.id.text_user_name));
        assertEquals("Engineer at Example Corp", text(dashboard, R.id.edit_text_position));
        assertEquals("Cloud", text(dashboard, R.id.text_interested_topics));
        assertEquals("20", text(dashboard, R.id.text_points_earned));
        RecyclerView posts = dashboard.findViewById(R.id.recycler_view_profile_posts);
        // Creates and binds a holder for position 0 directly through the adapter, so the check
        // does not depend on whether the RecyclerView has laid out any child rows yet.
        RecyclerView.ViewHolder newest = posts.getAdapter().createViewHolder(posts, 0);
        posts.getAdapter().bindViewHolder(newest, 0);
        assertEquals("Hello from Hall A",
                ((TextView) newest.itemView.findViewById(R.id.textview_post_message)).getText().toString());

        // The code is shown through the device's MediaStore: catch the image the app writes there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The output stream is registered before the click, so the app's write to this content URI
        // lands in the buffer instead of being lost.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        shadowOf(dashboard.getContentResolver())
                .registerOutputStream(Uri.parse("content://media/external/images/media/1"), image);
        dashboard.findViewById(R.id.button_scan_my_qr_code).performClick();
        // Polls for at most 200 rounds, that is 200 × 50 ms = 10 s of sleeping plus the idle time,
        // and stops as soon as any bytes arrive; if none arrive, the decoding below fails.
        for (int i = 0; i < 200 && image.size() == 0; i++) {
            Thread.sleep(50); // the code is drawn by an AsyncTask
            idle(100);
        }
        assertTrue(shownFragment(dashboard) instanceof ViewProfileQrCodeFragment);

        BufferedImage qr = ImageIO.read(new ByteArrayInputStream(image.toByteArray()));
        // Reads the whole image row by row as packed ARGB ints, the layout that RGBLuminanceSource
        // takes.
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        Result code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))));
        assertEquals(UID, code.getText());
        // The centre of a finder pattern is drawn in the event's primary colour, #93298E (JPEG: near it).
        int rgb = qr.getRGB((int) code.getResultPoints()[0].getX(), (int) code.getResultPoints()[0].getY());
        int[] expected = {0x93, 0x29, 0x8E};
        for (int c = 0; c < 3; c++) {
            // For c = 0, 1 and 2 the shift is 16, 8 and 0 bits, which picks red, green and blue.
            // Each channel may be off by 12, so red must lie between 0x93 − 12 = 135 and 0x93 + 12
            // = 159.
            assertEquals(expected[c], (rgb >> (16 - 8 * c)) & 0xFF, 12);
        }
    }

    @Test
    public void myTopicsStayMineAfterTheNewsFeedListsAnAuthorWithOtherTopics() {
        root().child("event-user-keywords").child(EVENT_ID).child(UID).setValue(Collections.singletonMap("kw1", true));
        DashboardActivity dashboard = dashboard();
        // Visiting the news feed first loads another author's topics; the profile must still show
        // only the signed-in user's single seeded topic.
        chooseDrawerItem(dashboard, "News Feed"); // Ana Reyes's posts: her topics are Cloud and Design
        chooseDrawerItem(dashboard, "Info");
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        idle(1000);
        assertEquals("Cloud", text(dashboard, R.id.text_interested_topics));
    }

    @Test
    public void myLinkedInstagramShowsItsButton() {
        // Only the stored username is seeded, and the button's visibility is the whole check.
        root().child("users").child(UID).child("instagram_username").setValue("juan.ig");
        DashboardActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        idle(1000);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.image_button_instagram_link).getVisibility());
    }
}
