/*
 * Drives a signed-in user through an events list of two rows: the second row's title is checked
 * and its layout tapped, which must store that event's id in the preferences and start the
 * Dashboard. The Dashboard is then built from that same started intent and must show the chosen
 * event's tagline.
 */
package com.dorvanor.conference.pic.activities.welcome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A user in several events chooses one, and its Dashboard opens. */
public class EventsListJobsTest extends AppTest {

    @Test
    public void theUsersEventsAreListedAndATapOpensThatEventsDashboard() {
        // The sign-in has to finish before the list activity is built, which is why idle follows
        // it.
        FirebaseAuth.getInstance().signInWithCredential(EmailAuthProvider.getCredential("maria@example.com", "XYZ789"));
        idle(100);
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class,
                EventsListActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle(1000);

        RecyclerView events = list.findViewById(R.id.recycler_view_events);
        // Two rows are expected, and index 1 is the second of them, the event tapped below.
        assertEquals(2, events.getChildCount());
        View summit = events.getChildAt(1);
        assertEquals("Sample Summit 2027", ((TextView) summit.findViewById(R.id.textview_event_title)).getText().toString());
        summit.findViewById(R.id.layout_post_main).performClick();

        // The event id is checked in the preferences rather than in the intent, so the Dashboard
        // built below from the intent alone must still show the tapped event.
        assertEquals("eventSummit", ConstantsHelper.getPrefsEventId(RuntimeEnvironment.getApplication()));
        Intent next = nextStarted(list);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // Building the Dashboard from the intent the list actually started checks the whole
        // hand-off, and the tagline ties it back to the tapped row.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        idle(1000);
        assertEquals("One day of keynotes",
                ((TextView) dashboard.findViewById(R.id.text_event_tagline)).getText().toString());
    }
}
