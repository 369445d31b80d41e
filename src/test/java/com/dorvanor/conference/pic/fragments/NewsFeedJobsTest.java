/*
 * Drives the dashboard's News Feed screen on the sample event and checks what the feed's adapter
 * binds and what taps start. Each test first calls openFeed, which opens the dashboard, picks the
 * drawer item and keeps the feed's RecyclerView in the shared feed field. row and text then
 * rebuild one post's view through that adapter, so they only work after openFeed. Tests that
 * change data write to the database root before or after openFeed, then idle so listeners can
 * deliver, and then assert on counts, text, visibility, started intents and stored values.
 */
package com.dorvanor.conference.pic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.pic.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.pic.models.NewsFeedPosts;
import com.dorvanor.conference.pic.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The news feed, paged five at a time newest first, with likes, authors, images and comments. */
public class NewsFeedJobsTest extends AppTest {

    /**
     * Set by openFeed and read by row and text; it stays null until openFeed runs in the current
     * test.
     */
    private DashboardActivity dashboard;
    private RecyclerView feed;

    /**
     * Must run before row, text or any feed assertion, because it sets both shared fields.
     */
    private void openFeed() throws Exception {
        dashboard = dashboard();
        chooseDrawerItem(dashboard, "News Feed");
        feed = dashboard.findViewById(R.id.recycler_view_news_feed);
    }

    /** The row of a post as the feed's adapter binds it at that position. */
    @SuppressWarnings("unchecked")
    private View row(int position) {
        // Binds a fresh holder instead of reading an on-screen child, so a position need not be
        // laid out to be checked; the raw Adapter type is why unchecked calls are suppressed.
        RecyclerView.Adapter adapter = feed.getAdapter();
        // The view type is asked for first, so a position with a different row layout gets a
        // matching holder.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(feed, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Casts the found view to TextView, so the id must name a text view inside the bound row.
     */
    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void feedListsPostsNewestFirstAndOpensAuthorsAndComments() throws Exception {
        // A post's photo lives in storage at events/<event>/posts/<post key>.jpg.
        File photo = new File(System.getProperty("firebase.storage"), "events/" + EVENT_ID + "/posts/pFeed4.jpg");
        // Parent folders are created because the storage folder may lack the event's posts path;
        // the file is written before openFeed so it already exists when the feed first binds.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A short fixed content; the test only checks that the photo view on row 2 turns
            // visible, not what it shows.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        openFeed();

        // The first page: five posts, the one whose author record is missing among them.
        assertEquals(5, feed.getAdapter().getItemCount());
        // The progress bar is hidden once the first page has arrived.
        assertEquals(View.GONE, dashboard.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Who else is flying in tomorrow?", text(0, R.id.textview_post_message));
        assertEquals("Ana Reyes", text(0, R.id.textview_post_user_name));
        assertEquals("Liked", text(0, R.id.textview_post_like_button));
        // Row 0 shows the plural "2 likes", row 4 further down shows the singular "1 like", and a
        // post with no likes shows the invitation text instead of a count.
        assertEquals("2 likes", text(0, R.id.textview_post_likes));
        assertEquals("Juan Dela Cruz", text(1, R.id.textview_post_user_name));
        assertEquals("Be the first to like this post!", text(1, R.id.textview_post_likes));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.image_post_photo).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.image_post_photo).getVisibility());
        assertEquals("Looking forward to the cloud security talk.", text(3, R.id.textview_post_message));
        // An author with no user record binds an empty name instead of failing the row.
        assertEquals("", text(3, R.id.textview_post_user_name));
        // A row recycled from a post with an author shows no name for the one without.
        RecyclerView.ViewHolder reused = feed.findViewHolderForAdapterPosition(0);
        feed.getAdapter().bindViewHolder(reused, 3);
        assertEquals("", ((TextView) reused.itemView.findViewById(R.id.textview_post_user_name)).getText().toString());
        assertEquals("1 like", text(4, R.id.textview_post_likes));

        // The author's name opens their profile, with their topics; a missing author only gets a toast.
        row(0).findViewById(R.id.textview_post_user_name).performClick();
        Intent profile = nextStarted(dashboard);
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the author as a parcelable User whose chosen keywords are
        // already filled in.
        User author = profile.getParcelableExtra(ViewProfileActivity.USER_OBJECT);
        assertEquals("uNetAna0001", author.getUserKey());
        assertEquals("Cloud", author.getChosenKeywords().get(0).getName());
        // Cleared so that the next nextStarted can only see an intent from the click on post 3,
        // which must be none.
        shadowOf(dashboard).clearNextStartedActivities();
        row(3).findViewById(R.id.textview_post_user_name).performClick();
        // Idling lets queued work from the click run before the test checks that nothing started.
        idle(100);
        assertNull(nextStarted(dashboard));
        assertEquals("Sorry, the user's profile cannot be processed", ShadowToast.getTextOfLatestToast());

        // Comments open the post's comment screen.
        row(4).findViewById(R.id.textview_comment_button).performClick();
        // The comment screen is started for a result, so its intent is taken from the for-result
        // queue.
        ShadowActivity.IntentForResult comments = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(WriteCommentActivity.class.getName(), comments.intent.getComponent().getClassName());
        NewsFeedPosts post = comments.intent.getParcelableExtra(WriteCommentActivity.POST_OBJECT);
        // Row 4 carries post pFeed2, which the newest-first order places fifth on the first page.
        assertEquals("pFeed2", post.getNewsFeedKey());
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderPageOnce() throws Exception {
        openFeed();
        feed.scrollBy(0, 100000);
        idle(1000);
        feed.scrollBy(0, 100000);
        idle(1000);

        // The older page ends at the oldest post shown, which comes back again and is dropped.
        assertEquals(6, feed.getAdapter().getItemCount());
        // Position 5 is the one post the older page added after the first five, and position 4 is
        // still the first page's last post, so the repeated post was not added twice: 5 + 1 = 6.
        assertEquals("Excited for the conference!", text(5, R.id.textview_post_message));
        assertEquals("Anyone up for coffee before the keynote?", text(4, R.id.textview_post_message));
    }

    @Test
    public void likeAndUnlikeWriteTheSignedInUsersLikeAndMoveThePostsCount() throws Exception {
        openFeed();
        // The like sits under the post key and then the signed-in user's id, so each user has one
        // entry per post.
        String like = "event-post-likes/" + EVENT_ID + "/pFeed5/" + UID;

        row(1).findViewById(R.id.textview_post_like_button).performClick();
        // Idling lets the write and the row refresh run before the value is read back.
        idle(100);
        assertEquals(true, valueAt(like));
        assertEquals("Liked", text(1, R.id.textview_post_like_button));
        assertEquals("1 like", text(1, R.id.textview_post_likes));

        row(1).findViewById(R.id.textview_post_like_button).performClick();
        idle(100);
        // Unliking removes the entry rather than writing false, so the path reads null.
        assertNull(valueAt(like));
        assertEquals("Like", text(1, R.id.textview_post_like_button));
        assertEquals("Be the first to like this post!", text(1, R.id.textview_post_likes));
        // Another user's like stays.
        assertEquals(true, valueAt("event-post-likes/" + EVENT_ID + "/pFeed6/uNetAna0001"));
    }

    @Test
    public void anEventWithoutPostsShowsTheEmptyText() throws Exception {
        // Clearing the event's posts before openFeed means the first load finds nothing.
        root().child("event-posts/" + EVENT_ID).setValue(null);
        openFeed();

        // Read through the shown fragment's view, because the empty text and progress bar are
        // looked up in the fragment's layout.
        View shown = shownFragment(dashboard).getView();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.textview_empty_text).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aPostWhoseAuthorIsGoneIsListedThoughTheirTopicsAndSharingStay() throws Exception {
        // Topics and a sharing setting are written for an author with no user record, to show that
        // data left behind by a removed user does not keep their post off the feed.
        root().child("event-user-keywords/" + EVENT_ID + "/uFeedGone0001/kw1").setValue(true);
        root().child("event-participants/" + EVENT_ID + "/uFeedGone0001/networking/shows_email").setValue(true);
        openFeed();

        // Still five rows, with the same post at position 3 as in the first test.
        assertEquals(5, feed.getAdapter().getItemCount());
        assertEquals("Looking forward to the cloud security talk.", text(3, R.id.textview_post_message));
    }

    @Test
    public void aNewPostDoesNotLoseThePostItPushesOffTheFirstPage() throws Exception {
        openFeed();
        Map<String, Object> post = new HashMap<>();
        post.put("author_id", "uNetAna0001");
        post.put("content", "Just landed!");
        // Its timestamp puts the new post above every sample post, so it binds at position 0.
        post.put("created_at_timestamp", 1768521600000L);
        root().child("event-posts/" + EVENT_ID + "/pFeed7").setValue(post);
        // Idling lets the live listener add the post to the shown list.
        idle(1000);
        assertEquals("Just landed!", text(0, R.id.textview_post_message));

        // Down to the oldest post; the last page brings nothing new and loading ends.
        for (int i = 0; i < 3; i++) {
            feed.scrollBy(0, 100000);
            idle(1000);
        }
        // Seven rows: the new post plus the six sample posts. None was lost when the new post
        // pushed the former fifth post past the first page.
        assertEquals(7, feed.getAdapter().getItemCount());
        // That former fifth post now sits at position 5, one lower than in the older-page test.
        assertEquals("Anyone up for coffee before the keynote?", text(5, R.id.textview_post_message));
        // The bar must be hidden once the last, empty page has finished loading.
        assertEquals(View.GONE, shownFragment(dashboard).getView().findViewById(R.id.progress_bar).getVisibility());
    }
}
