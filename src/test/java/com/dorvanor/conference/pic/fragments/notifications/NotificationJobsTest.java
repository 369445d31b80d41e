/*
 * Robolectric tests of the notifications screen opened from the dashboard's Info menu, which holds
 * an announcements tab and an activities tab as child fragments. notifications() opens the screen
 * from a controller, tab() picks a child fragment by class, and messages() reads the adapter's
 * data rather than laid-out rows. Further pages are requested by scrolling with a large offset and
 * idling before reading. announce() adds more announcements for the paging test.
 */
package com.dorvanor.conference.pic.fragments.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.NotificationsRecyclerAdapter;
import com.dorvanor.conference.pic.models.ConferenceNotifications;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Announcements and activities from Info's menu, paged five at a time, newest first. */
public class NotificationJobsTest extends AppTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private static Fragment tab(DashboardActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : shownFragment(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("No tab " + type.getSimpleName());
    }

    private static List<String> messages(Fragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view_list);
        List<String> messages = new ArrayList<>();
        for (ConferenceNotifications n : ((NotificationsRecyclerAdapter) list.getAdapter()).getData()) {
            messages.add(n.getConferenceNotificationMessage());
        }
        return messages;
    }

    /**
     * Writes one announcement under the test event. With push set it adds a types map holding push
     * = true; otherwise the announcement has no types at all.
     */
    private static void announce(String key, String body, long timestamp, boolean push) {
        Map<String, Object> notification = new HashMap<>();
        notification.put("body", body);
        notification.put("send_by_timestamp", timestamp);
        if (push) {
            notification.put("types", java.util.Collections.singletonMap("push", true));
        }
        root().child("event-notifications").child(EVENT_ID).child(key).setValue(notification);
    }

    /**
     * Taking a controller rather than an activity lets a test later drive the lifecycle of that
     * same activity.
     */
    private static DashboardActivity notifications(ActivityController<DashboardActivity> controller) {
        DashboardActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.item_view_notifications);
        idle(1000);
        assertTrue(shownFragment(activity) instanceof MainNotificationFragment);
        return activity;
    }

    @Test
    public void infoMenuShowsAnnouncementsAndActivitiesNewestFirst() {
        DashboardActivity activity = notifications(dashboardController());
        Fragment announcements = tab(activity, AnnouncementListFragment.class);
        // Only the first page of five is loaded before scrolling.
        assertEquals(5, messages(announcements).size());
        ((RecyclerView) announcements.getView().findViewById(R.id.recycler_view_list)).scrollBy(0, 10000);
        idle(1000);
        assertEquals("[Keynote starts at 9 AM, Parking opens at 7 AM, Workshop seats are limited, Speakers announced, "
                + "The venue map is up, Registration is open]", messages(announcements).toString());
        assertEquals("[Ben Cruz commented on your post, Ana Reyes liked your post]",
                messages(tab(activity, ActivitiesListFragment.class)).toString());
    }

    @Test
    public void pagesFollowTheCursorOnceEachAndSkipWhatIsNotYetDueOrNotPushed() {
        long jan1 = 1767225600000L;
        for (int i = 1; i <= 6; i++) {
            // Six pushed announcements, one to six days after jan1; in newest-first order they all
            // follow the seeded ones, "Old 6" first.
            announce("ntfOld" + i, "Old " + i, jan1 + i * DAY, true);
        }
        // This one is one day in the future and so not yet due, and the next is not pushed;
        // neither may appear in the list.
        announce("ntfLater", "Not yet", System.currentTimeMillis() + DAY, true);
        announce("ntfSilent", "Not pushed", jan1 + 7 * DAY, false);
        ActivityController<DashboardActivity> controller = dashboardController();
        DashboardActivity activity = notifications(controller);
        Fragment announcements = tab(activity, AnnouncementListFragment.class);
        RecyclerView list = announcements.getView().findViewById(R.id.recycler_view_list);
        // Fewer than the 12 expected messages before scrolling shows that the list is paged.
        assertTrue(list.getAdapter().getItemCount() < 12);
        // Four scrolls ask for more than the three pages of five that 12 messages need, so a
        // repeated page would show up as duplicates in the comparison.
        for (int i = 0; i < 4; i++) {
            list.scrollBy(0, 10000);
            idle(1000);
        }
        String all = "[Keynote starts at 9 AM, Parking opens at 7 AM, Workshop seats are limited, Speakers announced, "
                + "The venue map is up, Registration is open, Old 6, Old 5, Old 4, Old 3, Old 2, Old 1]";
        assertEquals(all, messages(announcements).toString());

        // Back from another app: the list loads again from the newest page rather than showing nothing.
        controller.pause().stop().start().resume();
        idle(1000);
        announcements = tab(activity, AnnouncementListFragment.class);
        // After the restart, the empty-state text stays hidden and the newest announcement is
        // first again.
        assertEquals(View.GONE, announcements.getView().findViewById(R.id.textview_empty_state_text).getVisibility());
        assertEquals("Keynote starts at 9 AM", messages(announcements).get(0));
    }
}
