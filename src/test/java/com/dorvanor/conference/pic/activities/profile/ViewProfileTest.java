/*
 * Tests a participant's profile as reached from the news feed or the Networking list. They check
 * which details her networking choices reveal, her points, topics and posts, and how the favourite
 * heart and a personal note are stored and read back. `@Before` resets Ana's phone sharing and
 * favourite. `anaFromFeed` finds her post in the feed and captures the intent it starts. `open`
 * builds the profile from a parcelled copy of that intent, so one intent can be opened more than
 * once. The favourite and its note live at one database path, given by `favorite`.
 */
package com.dorvanor.conference.pic.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.pic.fragments.networking.NetworkingJobsTest;
import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Someone's profile, reached from their post in the news feed; favourite and a note. */
public class ViewProfileTest extends AppTest {

    /**
     * Ana's user id in the fixture data; her favourite and networking entries are keyed by it.
     */
    private static final String ANA = "uNetAna0001";

    /** Ana shares her e-mail and not her phone, and is not yet a favourite. */
    @Before
    public void anaSharesHerEmailOnly() {
        // Only the contact-number flag is written, so her other networking settings keep their
        // fixture values.
        root().child("event-participants").child(EVENT_ID).child(ANA).child("networking").child("shows_contact_number")
                .setValue(false);
        // Clearing the favourite makes each test start with Ana not favourited, whatever an
        // earlier test stored.
        favorite().setValue(null);
    }

    /** Signs in, opens the News Feed and taps the author name on Ana's post: the intent that starts her profile. */
    @SuppressWarnings("unchecked")
    private static Intent anaFromFeed() {
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "News Feed");
        RecyclerView feed = dashboard.findViewById(R.id.recycler_view_news_feed);
        RecyclerView.Adapter adapter = feed.getAdapter();
        // Binds every position in turn, because Ana's post has no fixed place in the feed. The
        // first row whose author name matches is tapped.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(feed, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView author = row.itemView.findViewById(R.id.textview_post_user_name);
            if (author.getText().toString().equals("Ana Reyes")) {
                author.performClick();
                return nextStarted(dashboard);
            }
        }
        throw new AssertionError("No post by Ana in the feed");
    }

    /** Starts the profile as a device does: from a parcelled copy of the intent, so each start has its own User. */
    private static ViewProfileActivity open(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writes the intent and rewinds to position 0. Without the rewind, reading would start at
        // the end of the written data.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        // Lets the profile's loading from the database complete before the caller reads its views.
        idle(1000);
        return profile;
    }

    private static DatabaseReference favorite() {
        // One node per viewer and viewed participant: the favourite marker (`method`) and the
        // `note` are stored as children of it.
        return root().child("event-participant-favorites").child(EVENT_ID).child(UID).child(ANA);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileFromTheFeedShowsWhatNetworkingAllowsAndTakesAFavouriteAndANote() {
        // Her points are one entry worth 45, so the screen shows "45".
        root().child("event-participant-points").child(EVENT_ID).child(ANA)
                .setValue(Collections.singletonMap("ptProfAna1", Collections.singletonMap("value", 45L)));
        ViewProfileActivity profile = open(anaFromFeed());
        assertEquals("Ana Reyes", text(profile, R.id.text_user_name));
        assertEquals("Architect at Cloudline", text(profile, R.id.edit_text_position));
        assertEquals("45", text(profile, R.id.text_points_earned));
        assertEquals("Cloud, Design", text(profile, R.id.text_interested_topics));
        // Her networking choices: e-mail shown, phone not.
        assertTrue(shown(profile, R.id.layout_email));
        assertFalse(shown(profile, R.id.layout_mobile_number));
        RecyclerView posts = profile.findViewById(R.id.recycler_view_profile_posts);
        assertEquals(3, posts.getAdapter().getItemCount());

        // The notes section appears only once she is a favourite, and favouriting records the
        // method "tapped".
        assertFalse(shown(profile, R.id.layout_write_notes));
        shadowOf(profile).clickMenuItem(R.id.item_favorite);
        idle(100);
        assertEquals("tapped", valueAt(favorite().child("method")));
        assertTrue(shown(profile, R.id.layout_write_notes));

        profile.findViewById(R.id.button_write_note).performClick();
        // The note screen is started for a result and built from that intent, so it knows whose
        // note it writes.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        WriteNoteActivity note = Robolectric.buildActivity(WriteNoteActivity.class, intent).setup().get();
        shadowOf(note).clickMenuItem(R.id.item_post_note);
        idle(100);
        // An empty note gives both a toast and an error on the field, and the screen stays open.
        assertEquals("Please input valid content", ShadowToast.getTextOfLatestToast());
        EditText field = note.findViewById(R.id.edit_text_note);
        assertEquals("This field is required before posting", field.getError().toString());
        assertFalse(note.isFinishing());

        field.setText("Met at the design booth");
        shadowOf(note).clickMenuItem(R.id.item_post_note);
        idle(100);
        assertTrue(note.isFinishing());
        assertEquals("Met at the design booth", valueAt(favorite().child("note")));
        // The saved note returns in the result intent, and the profile shows it without reloading.
        shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        assertEquals("Met at the design booth", text(profile, R.id.text_user_notes));
    }

    @Test
    public void favouriteAndNoteAreReadBackAndAFavouriteKeepsTheNote() {
        // A note already stored under a favourite that this screen didn't know of: the favourite keeps it.
        Intent fromFeed = anaFromFeed();
        ViewProfileActivity profile = open(fromFeed);
        // The note is stored after the profile has loaded, so the screen still thinks she is not a
        // favourite. Favouriting then adds `method` beside the existing note instead of replacing
        // the node.
        favorite().child("note").setValue("Ask about posters");
        shadowOf(profile).clickMenuItem(R.id.item_favorite);
        idle(100);
        assertEquals("tapped", valueAt(favorite().child("method")));
        assertEquals("Ask about posters", valueAt(favorite().child("note")));

        // Opened again, the profile shows her as a favourite with the note.
        profile = open(fromFeed);
        assertTrue(shown(profile, R.id.layout_write_notes));
        assertEquals("Ask about posters", text(profile, R.id.text_user_notes));

        // Tapped again, the heart takes the favourite away, note and all.
        shadowOf(profile).clickMenuItem(R.id.item_favorite);
        idle(100);
        // Unfavouriting removes the whole node, so the note is lost with it.
        assertNull(valueAt(favorite()));
        assertFalse(shown(profile, R.id.layout_write_notes));
    }

    @Test
    public void aParticipantWhoSharesInstagramShowsItsButton() {
        NetworkingJobsTest.shareNetworking();
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Networking");
        // Tab 0 of the Networking screen lists participants. Its third laid-out child is Cora, who
        // shares an Instagram link.
        RecyclerView all = NetworkingJobsTest.tab(dashboard, 0).getView().findViewById(R.id.recycler_user_list);
        all.getChildAt(2).performClick();
        ViewProfileActivity cora = open(nextStarted(dashboard));
        assertEquals("Cora Lim", text(cora, R.id.text_user_name));
        assertTrue(shown(cora, R.id.image_button_instagram_link));
    }
}
