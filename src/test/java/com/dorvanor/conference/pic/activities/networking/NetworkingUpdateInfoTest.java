/*
 * Checks that a participant who already shares networking details can change them from the
 * Networking screen's menu and can then revoke networking altogether. The test opens the update
 * screen with `openUpdate`, edits the switches, saves, and hands the result back to the dashboard.
 * It then reopens the screen, confirms revocation in the dialog, and checks that the database and
 * the dashboard's fragment follow each step. `openUpdate` and the test share the one-element
 * `started` array, so each result is delivered against the intent that opened that screen.
 */
package com.dorvanor.conference.pic.activities.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.fragments.networking.NetworkingAccessFragment;
import com.dorvanor.conference.pic.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.pic.fragments.networking.NetworkingJobsTest;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Changing the shared details and revoking networking from the networking screen's menu. */
public class NetworkingUpdateInfoTest extends AppTest {

    /**
     * Taps the edit item, takes the next intent the dashboard started, checks that it targets the
     * update screen, and keeps it in `started[0]`. The activity is then built from that intent, so
     * it gets the same extras a real start would carry.
     */
    private static NetworkingUpdateInfoActivity openUpdate(DashboardActivity dashboard, Intent[] started) {
        NetworkingJobsTest.tapMenuItem(dashboard, R.id.item_edit_networking);
        started[0] = nextStarted(dashboard);
        assertEquals(NetworkingUpdateInfoActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(NetworkingUpdateInfoActivity.class, started[0]).setup().get();
    }

    @Test
    public void sharedDetailsAreChangedThenRevoked() {
        NetworkingJobsTest.shareNetworking();
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Networking");
        // A one-element array used as an out-parameter: `openUpdate` fills it, and later
        // `receiveResult` calls must pass that same intent.
        Intent[] started = new Intent[1];
        NetworkingUpdateInfoActivity update = openUpdate(dashboard, started);

        CompoundButton email = update.findViewById(R.id.switch_email);
        CompoundButton contact = update.findViewById(R.id.switch_contact_number);
        assertTrue(email.isChecked() && contact.isChecked());
        // Email and contact number can't both be off: turning the second off turns the first back on.
        email.setChecked(false);
        contact.setChecked(false);
        assertTrue(email.isChecked());
        // Saving writes the switch states as they stand after the rule above, so e-mail is stored
        // as true even though it was tapped off.
        NetworkingJobsTest.tapMenuItem(update, R.id.item_update_networking);
        Map<?, ?> saved = (Map<?, ?>) valueAt(NetworkingJobsTest.NETWORKING);
        assertEquals(true, saved.get("shows_email"));
        assertEquals(false, saved.get("shows_contact_number"));
        assertTrue(update.isFinishing());
        // The dashboard and the update screen are built separately, so the update screen's result
        // code is passed to the dashboard by hand, with no data intent.
        shadowOf(dashboard).receiveResult(started[0], shadowOf(update).getResultCode(), null);
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof NetworkingFragment);

        // Reopening reads the saved values back, so the contact-number switch starts off.
        update = openUpdate(dashboard, started);
        assertFalse(((CompoundButton) update.findViewById(R.id.switch_contact_number)).isChecked());
        update.findViewById(R.id.button_revoke_access).performClick();
        idle(1000);
        // Assumes the confirm dialog is the first fragment in the update screen's fragment
        // manager.
        NegativeCustomDialog dialog = (NegativeCustomDialog) update.getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.text_button_positive).performClick();
        idle(1000);
        // Confirming removes the whole networking node rather than setting flags in it.
        assertNull(valueAt(NetworkingJobsTest.NETWORKING));
        assertTrue(update.isFinishing());
        shadowOf(dashboard).receiveResult(started[0], shadowOf(update).getResultCode(), null);
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof NetworkingAccessFragment);
        // Choosing the drawer item again rebuilds the screen from stored state, and it still shows
        // the access fragment.
        chooseDrawerItem(dashboard, "Networking");
        assertTrue(shownFragment(dashboard) instanceof NetworkingAccessFragment);
    }
}
