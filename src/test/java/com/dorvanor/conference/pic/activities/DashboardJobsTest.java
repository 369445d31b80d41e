/*
 * Two Robolectric tests run the Dashboard against the database seeded through root(). The first
 * adds two event features, then checks that the theme colour was stored. It then checks that the
 * drawer lists exactly the expected titles in order, and that choosing each one puts up a fragment
 * whose simple class name starts with the expected prefix. The second gives the event a foreign
 * company_id, expects no screen and a refusal dialog, then follows its positive button to sign-out
 * and the sign-in screen.
 */
package com.dorvanor.conference.pic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;
import com.dorvanor.conference.pic.views.NegativeCustomDialog;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The Dashboard loads the event behind the company check, styles itself and builds the drawer. */
public class DashboardJobsTest extends AppTest {

    @Test
    public void drawerListsTheEventsFeaturesAndEachItemOpensItsScreen() {
        // Partners and a feature with no drawer icon get no item.
        root().child("event-features").child(EVENT_ID).child("partners").setValue(Collections.singletonMap("name", "Partners"));
        root().child("event-features").child(EVENT_ID).child("ticket").setValue(Collections.singletonMap("name", "Ticket"));
        DashboardActivity dashboard = dashboard();
        // Loading stores the event's primary colour in the theme preferences; it is compared as
        // the int that Color.parseColor gives for the same ARGB string.
        assertEquals(Color.parseColor("#FF93298E"), ThemeUtil.getInstance(dashboard).getPrefsEventPrimaryColor());

        // Each row pairs a drawer title with a fragment class-name prefix. Rows must be in menu
        // order, because row i is checked against menu item i. The check uses startsWith, so
        // "Networking" accepts any class whose name begins with Networking.
        String[][] items = {{"Info", "InfoFragment"}, {"Schedule", "ScheduleFragment"}, {"My Agenda", "MyAgendaFragment"},
                {"News Feed", "PaginatedNewsFeedFragment"}, {"Speakers", "SpeakerListFragment"},
                {"Exhibitors", "ExhibitorsFragment"}, {"Sponsors", "SponsorsListFragment"}, {"Networking", "Networking"},
                {"FAQs", "FaqFragment"}, {"Documents", "DocumentsFragment"}, {"Poll", "RecyclerPollFragment"},
                {"Evaluation Form", "FeedbackFragment"}, {"Social Feed", "SocialFeedFragment"},
                {"Camera", "SeparateCameraFragment"}, {"Game Mechanics", "GameMechanicsFragment"},
                {"Party", "PartyFeatureFragment"}, {"Trade X", "TradeXFragment"}};
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        // Equal counts prove that no item was added for Partners or Ticket, and that no expected
        // item is missing.
        assertEquals(items.length, menu.size());
        // Before any item is chosen, the Dashboard opens on Info.
        assertEquals("InfoFragment", shownFragment(dashboard).getClass().getSimpleName());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i][0], menu.getItem(i).getTitle().toString());
            chooseDrawerItem(dashboard, items[i][0]);
            String shown = shownFragment(dashboard).getClass().getSimpleName();
            // On failure, the message names both the chosen title and the fragment that actually
            // appeared.
            assertTrue(items[i][0] + " opened " + shown, shown.startsWith(items[i][1]));
        }
    }

    @Test
    public void anotherCompanysEventIsRefusedAndLogOutReturnsToSignIn() {
        // A company_id that differs from the signed-in company's makes the event fail the company
        // check.
        root().child("events").child(EVENT_ID).child("company_id").setValue("anotherCompany");
        // The flag is written before the Dashboard is built, so it is already in place while the
        // event loads.
        ConstantsHelper.setPrefsSingleEventOnly(RuntimeEnvironment.getApplication(), true);
        DashboardActivity dashboard = dashboard();
        // A refused event leaves the content area with no fragment.
        assertNull(shownFragment(dashboard));

        // Since no content fragment was added, the refusal dialog fragment is the first and only
        // fragment in the manager.
        Dialog dialog = ((NegativeCustomDialog) dashboard.getSupportFragmentManager().getFragments().get(0)).getDialog();
        assertEquals("No Valid Event Found", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        dialog.findViewById(R.id.text_button_positive).performClick();
        // The positive button's sign-out and the start of the next activity need the main looper
        // to run before the checks.
        idle(100);
        assertEquals(SignInActivity.class.getName(), nextStarted(dashboard).getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
