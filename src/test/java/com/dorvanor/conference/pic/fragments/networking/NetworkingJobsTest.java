/*
 * Robolectric tests of networking: the access screen, the sharing choices it saves under the
 * user's networking node, and the "all" and favourites participant lists. The public static
 * helpers are used by other tests too. shareNetworking() seeds sharing for the signed-in user,
 * tab() finds a list by its favourite flag, names() reads a list through its adapter, and
 * tapMenuItem() drives the toolbar menu. Tests seed the database and the local storage directory,
 * build the dashboard and choose "Networking" from the drawer. They then check the shown
 * fragments, the started intents and the stored values.
 */
package com.dorvanor.conference.pic.fragments.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.pic.instagram.InstagramProfile;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.pic.models.User;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Networking access and sharing choices, and the participant lists. */
public class NetworkingJobsTest extends AppTest {

    /**
     * Database path of the signed-in user's sharing flags for the test event; the save test
     * compares the whole map stored here.
     */
    public static final String NETWORKING = "event-participants/" + EVENT_ID + "/" + UID + "/networking";

    /** The sample user with networking already shared (email and contact number). */
    public static void shareNetworking() {
        // Only email and contact number are set; the other flags are absent rather than false.
        Map<String, Object> networking = new HashMap<>();
        networking.put("shows_email", true);
        networking.put("shows_contact_number", true);
        root().child(NETWORKING).setValue(networking);
    }

    /** The names in a networking list, in its order, bound through its adapter. */
    @SuppressWarnings("unchecked")
    public static List<String> names(Fragment list) {
        RecyclerView recyclerView = list.getView().findViewById(R.id.recycler_user_list);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        List<String> names = new ArrayList<>();
        // The loop checks the adapter first, so a list with no adapter yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder of view type 0 is created and bound for every position, so every item
            // is read, not only those on screen, through the layout holding text_person_name.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.text_person_name)).getText().toString());
        }
        return names;
    }

    /** The "all" (0) or favourites (1) tab of the shown networking screen. */
    public static Fragment tab(DashboardActivity dashboard, int position) {
        // A child matches when its "is_favorite_indicator" argument equals position == 1: true
        // picks favourites, false picks all, and any position other than 1 gives the all tab. If
        // no child matches, the test fails with an AssertionError.
        for (Fragment child : shownFragment(dashboard).getChildFragmentManager().getFragments()) {
            if (child.getArguments().getBoolean("is_favorite_indicator") == (position == 1)) {
                return child;
            }
        }
        throw new AssertionError("No tab " + position);
    }

    public static void tapMenuItem(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(1000);
    }

    @Test
    public void accessSavesTheSharingChoicesAndOpensTheLists() {
        // On a device the manifest's provider starts the Facebook SDK, which the share screen's
        // activity results go through.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Networking");
        assertTrue(shownFragment(dashboard) instanceof NetworkingAccessFragment);
        dashboard.findViewById(R.id.button_network_access).performClick();
        idle(1000);
        assertTrue(shownFragment(dashboard) instanceof NetworkingInfoShareFragment);

        // Instagram is not linked: turning it on starts the linking and leaves the switch off.
        CompoundButton instagram = dashboard.findViewById(R.id.switch_instagram);
        // Without a linked account, switching on starts the linking activity instead; the result
        // sent back below then completes the link.
        instagram.setChecked(true);
        Intent link = nextStarted(dashboard);
        assertEquals(InstagramWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertFalse(instagram.isChecked());
        // Gson parses a placeholder token and a nested username into the same profile type that
        // the linking screen returns.
        InstagramProfile profile = new Gson().fromJson("{\"access_token\": \"t\", \"user\": {\"username\": \"juan.ig\"}}",
                InstagramProfile.class);
        shadowOf(dashboard).receiveResult(link, Activity.RESULT_OK,
                new Intent().putExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE, profile));
        idle(1000);
        assertEquals("juan.ig", valueAt("users/" + UID + "/instagram_username"));
        // After linking, the switch is turned on again and email is switched off; the saved map
        // must reflect both.
        instagram.setChecked(true);
        ((CompoundButton) dashboard.findViewById(R.id.switch_email)).setChecked(false);
        tapMenuItem(dashboard, R.id.item_save_networking);

        Map<String, Object> expected = new HashMap<>();
        // The expected map has the four unshared details false and contact number and Instagram
        // true; map equality needs all six keys, so the save writes every flag.
        for (String detail : Arrays.asList("email", "facebook", "linkedin", "twitter")) {
            expected.put("shows_" + detail, false);
        }
        expected.put("shows_contact_number", true);
        expected.put("shows_instagram", true);
        assertEquals(expected, valueAt(NETWORKING));
        assertTrue(shownFragment(dashboard) instanceof NetworkingFragment);
        TextView snackbar = dashboard.findViewById(R.id.coordinator_layout_snackbar)
                .findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar reports the 20 points awarded for sharing.
        assertEquals("You have earned 20 points!", snackbar.getText().toString());

        // Once sharing is saved, choosing Networking again skips the access screen and goes
        // straight to the lists.
        chooseDrawerItem(dashboard, "Networking");
        assertTrue(shownFragment(dashboard) instanceof NetworkingFragment);
    }

    @Test
    public void listsShowWhoSharesAndATapOpensTheirProfile() throws Exception {
        // The photo is written under the directory named by the "firebase.storage" system
        // property; the finally block deletes it so other tests see no photo for this user.
        File photo = new File(System.getProperty("firebase.storage"), "users/uNetAna0001/profile.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        try {
            shareNetworking();
            DashboardActivity dashboard = dashboard();
            chooseDrawerItem(dashboard, "Networking");

            // Dan shares nothing and the signed-in user is left out.
            assertEquals(Arrays.asList("Ana Reyes", "Ben Santos", "Cora Lim"), names(tab(dashboard, 0)));
            // The favourites tab holds a single participant.
            assertEquals(Arrays.asList("Ana Reyes"), names(tab(dashboard, 1)));
            RecyclerView all = tab(dashboard, 0).getView().findViewById(R.id.recycler_user_list);
            // "ABC".indexOf('C') is 2, so section 2 must start at position 2, the third name in
            // the list.
            assertEquals(2, ((SectionIndexer) all.getAdapter()).getPositionForSection("ABC".indexOf('C')));

            // The first laid-out row is the first name in the all tab, whose photo was written
            // above.
            all.getChildAt(0).performClick();
            Intent profile = nextStarted(dashboard);
            assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
            User ana = profile.getParcelableExtra(ViewProfileActivity.USER_OBJECT);
            assertEquals("uNetAna0001", ana.getUserKey());
            // The non-null image URL comes from the photo file written at the start.
            assertNotNull(ana.getImageUrl());
            // Starts the profile activity from the captured intent itself, so it receives the same
            // extras the list passed.
            Activity screen = Robolectric.buildActivity(ViewProfileActivity.class, profile).setup().get();
            idle(1000);
            assertEquals("Ana Reyes", ((TextView) screen.findViewById(R.id.text_user_name)).getText().toString());
            assertEquals("Cloud, Design", ((TextView) screen.findViewById(R.id.text_interested_topics)).getText().toString());
            assertEquals("Met at the keynote", ((TextView) screen.findViewById(R.id.text_user_notes)).getText().toString());
        } finally {
            photo.delete();
        }
    }

    @Test
    public void pagingOverManyParticipantsRepeatsNobody() {
        // 100 more sharing participants with topics: the users are read in pages of 100, the topics
        // in pages that must stop once every user's record is read.
        for (int i = 0; i < 100; i++) {
            String key = String.format("uNetP%03d", i);
            Map<String, Object> user = new HashMap<>();
            user.put("first_name", "Pat");
            user.put("last_name", String.format("%03d", i));
            root().child("users/" + key).setValue(user);
            root().child("event-participants/" + EVENT_ID + "/" + key + "/networking/shows_email").setValue(true);
            root().child("event-user-keywords/" + EVENT_ID + "/" + key + "/kw1").setValue(true);
        }
        // Adds one more topic record, for a seeded participant, outside the generated keys.
        root().child("event-user-keywords/" + EVENT_ID + "/uNetCora0003/kw3").setValue(true);
        shareNetworking();
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Networking");

        List<String> names = names(tab(dashboard, 0));
        // The 100 generated participants plus the 3 seeded sharers give 103; an equal-sized
        // HashSet shows that no name is repeated.
        assertEquals(103, names.size());
        assertEquals(103, new HashSet<>(names).size());
    }

    @Test
    public void listsWithoutAnEventDoNotCrash() {
        shareNetworking();
        DashboardActivity dashboard = dashboard();
        // No event id: the lists' database references cannot be built.
        ConferenceApplication.getInstance().getEvent().setEventId(null);
        chooseDrawerItem(dashboard, "Networking");

        assertTrue(shownFragment(dashboard) instanceof NetworkingFragment);
        // The all tab must still have a view even though its list cannot load.
        assertNotNull(tab(dashboard, 0).getView());
    }

    @Test
    public void aParticipantListedAfterSomeoneWhoDoesNotShareStillGetsTheirTopics() {
        // Bob chose a topic but shares nothing; his record lies between Ben's and Cora's.
        root().child("event-user-keywords/" + EVENT_ID + "/uNetBob/kw1").setValue(true);
        // The participant in the third row gets topic kw3, which the profile opened below must
        // show.
        root().child("event-user-keywords/" + EVENT_ID + "/uNetCora0003/kw3").setValue(true);
        shareNetworking();
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Networking");
        RecyclerView all = tab(dashboard, 0).getView().findViewById(R.id.recycler_user_list);
        // Child 2 is the third laid-out row, the participant given kw3.
        all.getChildAt(2).performClick();
        Activity cora = Robolectric.buildActivity(ViewProfileActivity.class, nextStarted(dashboard)).setup().get();
        idle(1000);
        // The topic must appear even though the non-sharing participant's topic record comes
        // before it.
        assertEquals("Security", ((TextView) cora.findViewById(R.id.text_interested_topics)).getText().toString());
    }
}
