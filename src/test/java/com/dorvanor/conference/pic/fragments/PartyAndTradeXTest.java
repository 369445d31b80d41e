/*
 * Checks two drawer screens on the sample event: Trade X's exhibitor list, and the Party screen,
 * whose flashing background follows the event's is_party_feature_enabled flag in the database. The
 * party tests set the flag, open Party and accept the warning dialog held as the fragment's first
 * child fragment. They then sample the background colour with flashing across idle intervals, flag
 * changes and a pause-and-resume of the activity.
 */
package com.dorvanor.conference.pic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Trade X and Party, from the drawer. */
public class PartyAndTradeXTest extends AppTest {

    /** Whether the screen's background changes within one blink. */
    private static boolean flashing(View screen) {
        // Compares the colour before and after 100 ms of idle; the cast needs a plain colour
        // background, so any other drawable fails with a ClassCastException.
        int before = ((ColorDrawable) screen.getBackground()).getColor();
        idle(100);
        return before != ((ColorDrawable) screen.getBackground()).getColor();
    }

    @Test
    public void tradeXListsTheEventsExhibitors() {
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Trade X");
        assertTrue(shownFragment(dashboard) instanceof TradeXFragment);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        // the sample's two exhibitors; not its sponsors nor its installation
        Set<String> names = new HashSet<>();
        // Reads holders by adapter position, which only returns laid-out rows, so the whole list
        // must fit on screen; collecting into a set makes the check ignore order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.text_exhibitor_name)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Byte Labs", "alto Robotics")), names);
    }

    @Test
    public void thePartyScreenFlashesAgainAfterTheAppComesBack() {
        // The flag is set before the activity is created.
        root().child("events").child(EVENT_ID).child("is_party_feature_enabled").setValue(true);
        // A controller rather than a plain activity, so the test can drive pause, stop, restart
        // and resume.
        ActivityController<DashboardActivity> dashboard = dashboardController();
        chooseDrawerItem(dashboard.get(), "Party");
        PartyFeatureFragment party = (PartyFeatureFragment) shownFragment(dashboard.get());
        ((NegativeCustomDialog) party.getChildFragmentManager().getFragments().get(0)).getDialog()
                .findViewById(R.id.text_button_positive).performClick();
        idle(150);
        assertTrue(flashing(party.getView()));
        // Stopping and restarting the activity checks that flashing starts again after the app
        // returns, not only while it stays in front.
        dashboard.pause().stop();
        idle(150);
        dashboard.restart().resume();
        idle(150);
        assertTrue(flashing(party.getView()));
    }

    @Test
    public void partyFlagLightsTheDashboardAndThePartyScreenFlashesWhileItIsOn() {
        DatabaseReference flag = root().child("events").child(EVENT_ID).child("is_party_feature_enabled");
        flag.setValue(true);
        DashboardActivity dashboard = dashboard();
        // The wait lets the flag reach the dashboard before its party layout is checked.
        idle(1300);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_party_feature).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.text_illuminate).getVisibility());

        chooseDrawerItem(dashboard, "Party");
        PartyFeatureFragment party = (PartyFeatureFragment) shownFragment(dashboard);
        // The warning is the fragment's first child fragment; the screen is checked for flashing
        // only after the test taps its positive button.
        Dialog warning = ((NegativeCustomDialog) party.getChildFragmentManager().getFragments().get(0)).getDialog();
        assertEquals("Warning", ((TextView) warning.findViewById(R.id.text_title)).getText().toString());
        warning.findViewById(R.id.text_button_positive).performClick();
        idle(150);
        View screen = party.getView();
        assertTrue(flashing(screen));
        // Turning the flag off stops the flashing, leaves a white background and shows the
        // placeholder; turning it back on makes the screen flash again without another warning.
        flag.setValue(false);
        idle(150);
        assertFalse(flashing(screen));
        assertEquals(Color.WHITE, ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_placeholder).getVisibility());
        flag.setValue(true);
        idle(150);
        assertTrue(flashing(screen));

        // Back on Info the Dashboard's light goes out when the flag turns off.
        chooseDrawerItem(dashboard, "Info");
        // Right after returning to Info, with the flag still on, the dashboard's party layout
        // stays visible.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_party_feature).getVisibility());
        flag.setValue(false);
        idle(100);
        assertEquals(View.GONE, dashboard.findViewById(R.id.layout_party_feature).getVisibility());
    }
}
