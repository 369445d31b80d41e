/*
 * Robolectric tests of the poll screen opened from the drawer: a vote on the second poll is stored
 * under the signed-in user's answers, and the percentages follow the stored totals. The helpers
 * read laid-out rows. poll() takes a question row of the outer list, option() an answer row of
 * that question's inner list, result() its percentage text, and vote() clicks an answer and idles.
 * Choosing "Poll" again rebuilds the screen, which is how the tests check what was reloaded.
 */
package com.dorvanor.conference.pic.fragments.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.PollAnswersRecyclerAdapter;
import com.dorvanor.conference.pic.models.User;

import org.junit.Test;

/** The event's polls; a vote is saved and the user's answers come back on reload. */
public class PollJobsTest extends AppTest {

    private static View poll(DashboardActivity activity, int index) {
        // Reads laid-out children, so index 1 is the second shown poll; the header check below
        // confirms it is question 2 of 2.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(index);
    }

    private static View option(View poll, int index) {
        return ((RecyclerView) poll.findViewById(R.id.recycler_view_poll)).getChildAt(index);
    }

    private static String result(View poll, int index) {
        return ((TextView) option(poll, index).findViewById(R.id.textview_poll_answer_result)).getText().toString();
    }

    private static void vote(View poll, int index) {
        option(poll, index).findViewById(R.id.layout_poll_answer).performClick();
        idle(1000);
    }

    /** What the database holds for the signed-in user's answers to the track poll. */
    private static Object savedTrackAnswer() {
        // Returns whatever valueAt reads at this path; callers compare its String.valueOf form,
        // where a one-key map prints as {key=true}.
        return valueAt("event-participant-poll-answers/" + EVENT_ID + "/" + UID + "/pollTrack");
    }

    @Test
    public void aVoteIsSavedAndShownAgainOnReload() {
        DashboardActivity activity = dashboard();
        chooseDrawerItem(activity, "Poll");
        View track = poll(activity, 1);
        assertEquals("POLL QUESTION 2 OF 2", ((TextView) track.findViewById(R.id.textview_poll_question_header)).getText());
        assertEquals("Which track interests you most?",
                ((TextView) track.findViewById(R.id.textview_poll_question)).getText());

        vote(track, 0);
        assertEquals("{optCloud=true}", String.valueOf(savedTrackAnswer()));
        // 80% means 4 of 5 votes for the first option once this vote is counted.
        assertEquals("80%", result(track, 0));

        chooseDrawerItem(activity, "Poll");
        track = poll(activity, 1);
        assertEquals(View.VISIBLE, option(track, 0).findViewById(R.id.layout_poll_answer_result).getVisibility());
        // The stored totals now hold the vote: 4 of 5 for Cloud.
        assertEquals("80%", result(track, 0));
        assertEquals(View.VISIBLE, track.findViewById(R.id.button_change_vote).getVisibility());
        // The first poll has no vote, so it still offers its answer choices rather than results.
        assertEquals(View.VISIBLE, option(poll(activity, 0), 0).findViewById(R.id.layout_poll_answer).getVisibility());
    }

    @Test
    public void aChangedVoteMovesOneCountAndIsKeptUnderTheSignedInUserAfterAProfileEdit() {
        DashboardActivity activity = dashboard();
        // Screens that edit the user put a copy of it back, as EditProfileActivity does.
        ConferenceApplication.getInstance().setCurrentUser(new User(ConferenceApplication.getInstance().getCurrentUser()));
        chooseDrawerItem(activity, "Poll");
        View track = poll(activity, 1);
        vote(track, 0);
        // Change vote reopens the choices; a short idle is enough before the second vote.
        track.findViewById(R.id.button_change_vote).performClick();
        idle(100);
        vote(track, 1);
        // Moving the vote takes one count from the first option and gives it to the second: 3 of 5
        // is 60% and 2 of 5 is 40%, and the total stays 5.
        assertEquals("60%", result(track, 0));
        assertEquals("40%", result(track, 1));
        // Only the new choice is stored; the earlier key is gone.
        assertEquals("{optDesign=true}", String.valueOf(savedTrackAnswer()));

        chooseDrawerItem(activity, "Poll");
        RecyclerView options = poll(activity, 1).findViewById(R.id.recycler_view_poll);
        // After reload, the second answer of the track poll is marked as the chosen one.
        assertTrue(((PollAnswersRecyclerAdapter) options.getAdapter())
                .getData().get(1).getChosenAnswer());
    }
}
