/*
 * Robolectric tests of the leaderboard reached from the dashboard's Info screen: the ranked list,
 * the winners list behind the Info menu item, and the button to the game mechanics. leaderboard()
 * builds the dashboard and opens the ranking. The tests read the result back in two ways: rows()
 * reads laid-out rows as text, and the adapter's getData() gives the model entries. Extra seed
 * data goes into the database or storage before the screen is opened.
 */
package com.dorvanor.conference.pic.fragments.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.LeaderboardUsersAdapter;
import com.dorvanor.conference.pic.fragments.GameMechanicsFragment;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.LeaderboardEntryObject;
import com.google.firebase.storage.StorageMetadata;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The leaderboard from Info, its winners and its way to the game mechanics. */
public class LeaderboardJobsTest extends AppTest {

    /** Each row's "name points" (or "rank name" for the winners, who show no points). */
    private static List<String> rows(DashboardActivity activity) {
        // Only rows the RecyclerView has laid out as children are read, so a long list can yield
        // fewer strings than its adapter holds; the tests take a sublist or compare short lists.
        RecyclerView list = activity.findViewById(R.id.recycler_view_leaderboard);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView points = row.findViewById(R.id.textview_user_points);
            // The presence of a points view tells the two row layouts apart. A ranking row gives
            // "name points", while a winners row, which has no points view, gives a rank such as
            // "1st" followed by the name.
            rows.add(points != null
                    ? ((TextView) row.findViewById(R.id.textview_user_name)).getText() + " " + points.getText()
                    : ((TextView) row.findViewById(R.id.textview_number)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textview_user_name)).getText());
        }
        return rows;
    }

    private static DashboardActivity leaderboard() {
        DashboardActivity activity = dashboard();
        activity.findViewById(R.id.button_view_leaderboards).performClick();
        idle(1000);
        return activity;
    }

    @Test
    public void infoOpensTheRankingItsWinnersAndTheGameMechanics() {
        // Stores a one-byte file as this participant's photo; only the existence of the storage
        // object matters, not its content.
        StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), "uBoardAna")
                .putBytes(new byte[]{1}, new StorageMetadata.Builder().build());
        DashboardActivity activity = leaderboard();
        assertTrue(shownFragment(activity) instanceof OptimizedLeaderboardsFragment);
        // the participants with points first, highest first (those without follow at 0)
        assertEquals("[Cara Lim 300 pts, Ana Reyes 250 pts, Juan Dela Cruz 120 pts, Ben Cruz 80 pts]",
                rows(activity).subList(0, 4).toString());
        // Ana's stored photo is the one her row loads; the others have none.
        List<LeaderboardEntryObject> entries = ((LeaderboardUsersAdapter) ((RecyclerView) activity
                .findViewById(R.id.recycler_view_leaderboard)).getAdapter()).getData();
        // Index 1 is the second-ranked entry, the one whose photo was stored above; index 0 has no
        // stored photo, so its image URL stays null.
        assertTrue(entries.get(1).getEventUser().getImageUrl().getPath().endsWith("users/uBoardAna/profile.jpg"));
        assertNull(entries.get(0).getEventUser().getImageUrl());

        shadowOf(activity).clickMenuItem(R.id.item_info);
        idle(1000);
        assertTrue(shownFragment(activity) instanceof LimitedLeaderboardWinnersFragment);
        assertEquals("[1st Cara Lim, 2nd Ben Cruz]", rows(activity).toString());

        // Back returns from the winners list to the Info screen, where the game mechanics button
        // lives.
        activity.onBackPressed();
        idle(1000);
        activity.findViewById(R.id.button_view_game_mechanics).performClick();
        idle(1000);
        assertTrue(shownFragment(activity) instanceof GameMechanicsFragment);
    }

    @Test
    public void theRankingKeepsTheTwentyHighestTotalsAndAWinnerWithoutPointsStillCounts() {
        // Seeds eighteen extra participants with totals 1 to 18. With the four seeded totals on
        // top, twenty slots hold 300, 250, 120, 80 and then the sixteen totals 18 down to 3.
        // Totals 2 and 1 and any zero totals are left out.
        for (int i = 1; i <= 18; i++) {
            root().child("event-participants").child(EVENT_ID).child("uBoardExtra" + (100 + i))
                    .child("total_points").setValue((long) i);
        }
        // This participant has a win time but no total_points value at all.
        root().child("event-participants").child(EVENT_ID).child("uBoardNoPoints").child("won_at_timestamp")
                .setValue(1773150000000L);
        DashboardActivity activity = leaderboard();

        List<Long> points = new ArrayList<>();
        for (LeaderboardEntryObject entry : ((LeaderboardUsersAdapter) ((RecyclerView) activity
                .findViewById(R.id.recycler_view_leaderboard)).getAdapter()).getData()) {
            points.add(entry.getTotalEventUserPoints());
        }
        assertEquals("[300, 250, 120, 80, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3]",
                points.toString());

        // The winner without points is still listed among the winners, last.
        shadowOf(activity).clickMenuItem(R.id.item_info);
        idle(1000);
        // The third winner row shows its rank followed by an empty name.
        assertEquals("[1st Cara Lim, 2nd Ben Cruz, 3rd ]", rows(activity).toString());
    }

    @Test
    public void aRestartWhileTheRankingLoadsListsEachParticipantOnce() {
        ActivityController<DashboardActivity> controller = dashboardController();
        DashboardActivity activity = controller.get();
        activity.findViewById(R.id.button_view_leaderboards).performClick();
        // Runs the click's fragment transaction at once, so the ranking screen exists before the
        // activity is cycled.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Away and back before the first read answers: the screen starts a second load.
        controller.pause().stop().start().resume();
        idle(1000);

        List<String> keys = new ArrayList<>();
        for (LeaderboardEntryObject entry : ((LeaderboardUsersAdapter) ((RecyclerView) activity
                .findViewById(R.id.recycler_view_leaderboard)).getAdapter()).getData()) {
            keys.add(entry.getEventuserKey());
        }
        // A LinkedHashSet keeps first occurrences in order, so the copy equals the original list
        // only when no participant key appears twice.
        assertEquals(new ArrayList<>(new LinkedHashSet<>(keys)), keys);
    }

    @Test
    public void aWinnerWithAPhotoButNoUserRecordIsListedWithoutAName() {
        // This key has a win time and a stored photo but no users record; the winners list must
        // still show its row, with an empty name.
        root().child("event-participants").child(EVENT_ID).child("uBoardGone").child("won_at_timestamp")
                .setValue(1773150000000L);
        StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), "uBoardGone")
                .putBytes(new byte[]{1}, new StorageMetadata.Builder().build());
        DashboardActivity activity = leaderboard();
        shadowOf(activity).clickMenuItem(R.id.item_info);
        idle(1000);
        assertEquals("[1st Cara Lim, 2nd Ben Cruz, 3rd ]", rows(activity).toString());
    }
}
