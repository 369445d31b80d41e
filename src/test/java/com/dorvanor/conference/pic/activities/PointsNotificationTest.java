/*
 * One test checks that points written for the signed-in user raise one snackbar per new entry.
 * This holds even after the points listener has been started again twice, once by an explicit call
 * and once by a stop and start of the Dashboard. A hierarchy listener on the snackbar coordinator
 * records the text of every view added. Three entries are then pushed under the user's points:
 * +15, -5 and one with no value.
 */
package com.dorvanor.conference.pic.activities;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Points written for the user while the Dashboard is open show a snackbar, once each. */
public class PointsNotificationTest extends AppTest {

    /**
     * Builds a points entry stamped with the current time, unlike the old sample entry. When value
     * is null the key is left out altogether, to model an entry without a value.
     */
    private static Map<String, Object> entry(Object value) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("created_at_timestamp", System.currentTimeMillis());
        entry.put("description", "Test");
        if (value != null) {
            entry.put("value", value);
        }
        return entry;
    }

    @Test
    public void eachNewEntryShowsOneSnackbarAcrossRetriesAndRestarts() {
        ActivityController<DashboardActivity> controller = dashboardController();
        DashboardActivity activity = controller.get();
        // The existing sample entry is old: no snackbar for it.
        final List<String> shown = new ArrayList<>();
        ((CoordinatorLayout) activity.findViewById(R.id.coordinator_layout_snackbar)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Every child added to the coordinator is treated as a snackbar, and its
                        // message is read from the snackbar text view.
                        shown.add(((TextView) child.findViewById(R.id.snackbar_text)).getText().toString());
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });

        // A retry of the Dashboard's loading chain starts listening again; then the Dashboard stops and starts.
        activity.startListeningForPoints();
        // The looper runs after each restart so the listener is attached before any entry is
        // pushed.
        idle(1000);
        controller.pause().stop().start().resume();
        idle(1000);

        DatabaseReference points = root().child("event-participant-points").child(EVENT_ID).child(UID);
        points.push().setValue(entry(15L));
        // A wait after each push lets that entry be handled on its own before the next one
        // arrives.
        idle(4000);
        points.push().setValue(entry(-5L));
        idle(4000);
        points.push().setValue(entry(null));
        idle(4000);
        // 15 gives "earned", and -5 gives "lost 5" with the sign dropped. The valueless entry
        // gives nothing. A listener left running twice would show up here as a repeated message.
        assertEquals("[You have earned 15 points!, You have lost 5 points.]", shown.toString());
    }
}
