/*
 * Opens FAQs from the drawer and checks that the first of the two sample FAQs starts collapsed and
 * expands when its button is tapped. It then clears the event's FAQs in the database and reopens
 * the screen to check the toast shown when none are found.
 */
package com.dorvanor.conference.pic.fragments.faq;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The event's FAQs from the drawer, expanded on tap; with none, the code's message. */
public class FaqJobsTest extends AppTest {

    @Test
    public void faqsAreListedAndExpandOnTapAndNoneGivesTheMessage() {
        DashboardActivity dashboard = dashboard();
        chooseDrawerItem(dashboard, "FAQs");
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_faq);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Is there Wi-Fi at the venue?", ((TextView) row.findViewById(R.id.textview_faq_title)).getText().toString());
        // Kept from before the click, so the same view is checked after expanding.
        View details = row.findViewById(R.id.textView_faq_details);
        assertEquals(View.GONE, details.getVisibility());
        row.findViewById(R.id.button_expand_faq).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Yes: network SampleConf, password on your badge.", ((TextView) details).getText().toString());

        // With the event's FAQs removed, choosing the drawer item again makes the screen load with
        // nothing to show.
        root().child("event-faqs").child(EVENT_ID).setValue(null);
        chooseDrawerItem(dashboard, "FAQs");
        assertEquals("Sorry, no Faqs found", ShadowToast.getTextOfLatestToast());
    }
}
