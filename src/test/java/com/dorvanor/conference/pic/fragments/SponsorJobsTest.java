/*
 * Opens Sponsors from the drawer on the sample event and checks the grouping, the images, the link
 * a tap opens and the view counter stored under android. The first test stores an image in
 * Firebase Storage for one partner and prepares browserFor with its link before building the
 * dashboard. The second clears the sponsor categories after the dashboard is up and before the
 * list opens.
 */
package com.dorvanor.conference.pic.fragments;

import static com.dorvanor.conference.pic.fragments.speaker.SpeakerJobsTest.browserFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.pic.models.EventPartners;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sponsors list, grouped by category with images; a tap opens the sponsor's link and counts a view. */
public class SponsorJobsTest extends AppTest {

    @Test
    public void sponsorsAreGroupedByCategoryOrderAndATapOpensTheLinkAndCountsAView() {
        // Only Zenith gets a stored image, so row 1 has an image URL and row 2 has none.
        FirebaseStorage.getInstance().getReference().child("events/event2026/partners/ptnZenith.jpg")
                .putBytes(new byte[]{1}, null);
        // Prepared with the exact link that the tap on the Zenith row is expected to open.
        browserFor("https://zenith.example.com");

        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "Sponsors");
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);

        // Categories by their order (co-presenter 1, Gold 2, Silver 3), sponsors by their order within one; the
        // header shows on a category's first row only. Exhibitors and installations are left out.
        assertEquals(Arrays.asList("Co-Presenter: Acme Cloud", "Gold: Zenith Bank", "Apex Foods", "Silver: Mesa Print"),
                rows(list));
        List<EventPartners> shown = ((SponsorsAdapter) list.getAdapter()).getData();
        assertNotNull(shown.get(1).getImageUrl());
        assertNull(shown.get(2).getImageUrl());

        // Child 1 is the Zenith Bank row; tapping its layout opens the link and brings the views
        // count under android to 1.
        list.getChildAt(1).findViewById(R.id.layout_exhibitor).performClick();
        idle(100);
        Intent opened = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://zenith.example.com", opened.getDataString());
        assertEquals(1L, valueAt("event-partners/event2026/ptnZenith/views/android"));
    }

    @Test
    public void withoutSponsorCategoriesTheListSaysNoSponsorsFound() {
        DashboardActivity dashboard = dashboard();
        // Cleared after the dashboard is up but before the screen opens, so the list is built with
        // no categories.
        root().child("sponsor-categories").setValue(null);
        idle(100);
        chooseDrawerItem(dashboard, "Sponsors");
        TextView empty = dashboard.findViewById(R.id.textview_empty_state_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.progress_bar).getVisibility());
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Walks laid-out children only, so the four expected rows must all fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.textview_sponsor_category);
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.textview_sponsor_name)).getText().toString();
            // The category is prefixed only where the header is visible, which is how the expected
            // list marks each category's first row.
            rows.add(header.getVisibility() == View.VISIBLE ? header.getText() + ": " + name : name);
        }
        return rows;
    }
}
