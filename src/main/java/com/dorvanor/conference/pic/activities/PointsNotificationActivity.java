/*
 * Base activity that shows a snackbar when the user's points list for an event gains or changes an
 * entry. Subclasses supply the event id, the user uid and the view the snackbar attaches to, and
 * call startListeningForPoints once those are known. That call builds the database reference and
 * the child listener, then a one-time read records how many entries already exist. The child
 * listener is attached only after that read, and only while the activity is started. onStart
 * repeats the count read and re-attaches, and onStop detaches, so entries are watched only between
 * those two calls.
 */
package com.dorvanor.conference.pic.activities;

import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.themed.ThemedActivity;

import java.util.Date;
import java.util.Locale;

public abstract class PointsNotificationActivity extends ThemedActivity {

    private static final String TAG = PointsNotificationActivity.class.getSimpleName();

    private DatabaseReference eventParticipantPointsDatabaseReference;
    private ChildEventListener eventParticipantPointsChildEventListener;
    /**
     * Stops the same child listener from being attached twice; cleared on removal.
     */
    private boolean isChildListenerAdded = false;
    /**
     * True between onStart and onStop; the count callback attaches the listener only while this is
     * set.
     */
    private boolean isActivityStarted = false;

    /**
     * Number of entries found by the last one-time read; entries counted beyond it are treated as
     * new.
     */
    private long eventParticipantPointsInitialChildCount;
    /**
     * Counts onChildAdded calls since the listener was attached; reset to 0 on each attach.
     */
    private long eventParticipantPointsCurrentChildCount;

    protected abstract String getEventId();
    protected abstract String getUserUid();
    protected abstract View getSnackBarParentView();

    public void startListeningForPoints() {

        if (getEventId() == null || getUserUid() == null) {
            Log.w(TAG, "getEventId() and getUserUid() still has no value. Cannot start listening for points.");
            return;
        }

        // A retry drops the listener of the earlier call before building a new one.
        removeEventParticipantPointsListener();
        eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventUserPoints(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), getEventId(), getUserUid());

        eventParticipantPointsChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "Child added: " + dataSnapshot.toString());
                // Firebase first reports each existing child through onChildAdded, then reports
                // new ones. With an initial count of 3, the first three calls match old entries
                // and the fourth is a new one.
                eventParticipantPointsCurrentChildCount = eventParticipantPointsCurrentChildCount + 1;

                // Stays 0 when the entry has no timestamp child, which falls inside the 0 to 10
                // second window below.
                Long timeSinceTimeStampSecs = 0l;

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    if (child.getKey().equalsIgnoreCase("created_at_timestamp")) {
                        Long timeStamp = child.getValue(Long.class);

                        // The timestamp is read as milliseconds since the epoch; for example, an
                        // entry 4500 ms old gives 4 seconds after integer division.
                        Date datePoints = new Date(timeStamp);
                        long diff = new Date().getTime() - datePoints.getTime();

                        timeSinceTimeStampSecs = diff / 1000;
                        Log.d(TAG, "Difference sent " + timeSinceTimeStampSecs + " secs ago");

                        CharSequence diffToAgoTime =  DateUtils.getRelativeTimeSpanString( timeStamp,
                                new Date().getTime(), DateUtils.SECOND_IN_MILLIS );
                        Log.d(TAG, "Time span since points: " + diffToAgoTime);
                        Log.d(TAG, "Date points retrieved: " + datePoints.toString());
                        break;
                    }
                }


                // Children beyond the initial count are new points entries
                if (eventParticipantPointsCurrentChildCount > eventParticipantPointsInitialChildCount) {
                    Log.d(TAG, "Show snack bar for new data based on new child added: " + dataSnapshot.toString());
                    evaluateShowSnackbar(dataSnapshot);
                } else if (timeSinceTimeStampSecs <= 10 && timeSinceTimeStampSecs >= 0) {

                    // Existing children are only shown if created within the last 10 seconds
                    Log.d(TAG, "Show snack bar for new data based on time difference: " + dataSnapshot.toString());
                    evaluateShowSnackbar(dataSnapshot);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "Child changed: " + dataSnapshot.toString());
                // Any change to an existing entry is shown, whatever its age or the counts.
                evaluateShowSnackbar(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.i(TAG, "Child removed: " + dataSnapshot.toString());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "Child moved: " + dataSnapshot.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Child listener cancelled", databaseError.toException());
            }
        };

        getInitialEventParticipantPointsChildCount();
    }

    /**
     * Reads the entry's "value" child as the point change. A positive value counts as a gain;
     * zero, a negative value or a missing "value" child counts as a loss.
     */
    private void evaluateShowSnackbar(DataSnapshot dataSnapshot) {
        boolean gainedPoints = false;
        Integer points = 0;


        for (DataSnapshot child : dataSnapshot.getChildren()) {
            if (child.getKey().equalsIgnoreCase("value")) {
                points = child.getValue(Integer.class);
                if (points > 0) {
                    gainedPoints = true;
                }
                break;
            }
        }

        if (gainedPoints) {
            Log.d(TAG, "Points were earned. Showing snackbar.");
        } else {
            Log.d(TAG, "Points were deducted. Showing snackbar prompt.");
        }

        // Zero points still go on to showSnackBar, which drops them before showing.
        showSnackBar(gainedPoints, points);
    }

    /**
     * One-time read whose child count becomes the baseline for telling old entries from new ones.
     * The listener is attached from its callback, so it never runs before the baseline is set.
     */
    private void getInitialEventParticipantPointsChildCount() {
        if (eventParticipantPointsDatabaseReference == null) {
            Log.w(TAG, "Failed to get initial children count for event participant points database. Variables aren't ready yet");
        } else {
            // Keeps the points path cached locally.
            eventParticipantPointsDatabaseReference.keepSynced(true);
            eventParticipantPointsDatabaseReference.
                    addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.i(TAG, "Event participant points children count: " + dataSnapshot.getChildrenCount());

                            eventParticipantPointsInitialChildCount = dataSnapshot.getChildrenCount();
                            // A count that arrives after onStop does not attach the listener.
                            if (isActivityStarted) {
                                addEventParticipantPointsListener();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "Error retrieving database table", databaseError.toException());
                        }
                    });
        }
    }

    private void addEventParticipantPointsListener() {
        // Reset on every attach call, so the replay of existing children is counted from zero
        // against the fresh baseline.
        eventParticipantPointsCurrentChildCount = 0;

        if (eventParticipantPointsDatabaseReference == null || eventParticipantPointsChildEventListener == null) {
            Log.w(TAG, "Failed to add event participant listener. Variables are not ready yet.");
        } else if (!isChildListenerAdded) {
            eventParticipantPointsDatabaseReference
                    .addChildEventListener(eventParticipantPointsChildEventListener);
            isChildListenerAdded = true;
        }
    }

    private void removeEventParticipantPointsListener() {
        if (eventParticipantPointsDatabaseReference == null || eventParticipantPointsChildEventListener == null) {
            Log.w(TAG, "Failed to remove event participant listener.");
        } else {
            eventParticipantPointsDatabaseReference.removeEventListener(eventParticipantPointsChildEventListener);
            isChildListenerAdded = false;
        }
    }

    private void showSnackBar(boolean gotPoints, Integer points) {
        // Nothing is shown when this preference check returns false.
        if (!ConstantsHelper.isPrefsPointsNotificationOn(this)) {
            return;
        }

        Snackbar snackbar;

        String message;
        if (gotPoints) {
            message = String.format(Locale.getDefault(), getString(R.string.format_point_earned), points);
            snackbar = Snackbar.make(getSnackBarParentView(), message, Snackbar.LENGTH_LONG);
        } else {
            // The lost-points format gets the size of the loss; for example, a value of -5 is
            // shown as 5.
            points = (-1) * points;
            message = String.format(Locale.getDefault(), getString(R.string.format_point_lost), points);
            snackbar = Snackbar.make(getSnackBarParentView(), message, Snackbar.LENGTH_LONG);
        }

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
        // Pins the snackbar to the bottom across the full width; the cast requires its parent to
        // lay it out with CoordinatorLayout params.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        snackBarView.setLayoutParams(layoutParams);

        // The snackbar is built and styled, but a zero change returns here, so nothing is shown.
        if(points == 0) {
            return;
        }

        // Skips showing on a screen that is closing.
        if (!isFinishing()) {
            snackbar.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before the count read so that its callback can attach the listener.
        isActivityStarted = true;
        getInitialEventParticipantPointsChildCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityStarted = false;
        // Detaches while stopped; the next onStart reads a new baseline before attaching again.
        removeEventParticipantPointsListener();
    }
}
