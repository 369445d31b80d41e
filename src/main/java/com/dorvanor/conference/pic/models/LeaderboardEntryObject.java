/*
 * Holds one participant's leaderboard row and passes it between Android components as a
 * Parcelable. A row carries total points, a winner flag and a win time, and is built either from a
 * database snapshot or by summing a list of point records. The static helpers work on lists of
 * rows. arrangeParticipantPointsByDayAndTime sorts rows by win time and stamps each with a day
 * number. retrieveWinnerForSpecificDay then reads those numbers back to pick one day's rows, and
 * filterLeaderboardList splits rows on the winner flag. setFilteredEventPointsList narrows a row's
 * own point records to one day and recomputes its total.
 */
package com.dorvanor.conference.pic.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.pic.helpers.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LeaderboardEntryObject implements Parcelable {

    private User eventUser;
    private String eventuserKey;
    /**
     * Starts empty so the summing loops and writeTypedList always have a list, even after the
     * snapshot constructor, which never fills it.
     */
    private List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();
    /**
     * Sum of the non-null values in the points list when built from a list, or the stored
     * total_points when built from a snapshot; stays 0 when neither supplies a value.
     */
    private Long totalEventUserPoints = 0L;
    /**
     * Becomes true only in the snapshot constructor when a won_at_timestamp child exists, or
     * through the setter.
     */
    private Boolean isAlreadyAWinner = false;
    private Long wonAtTimestamp = 0L;

    /**
     * Stays null until arrangeParticipantPointsByDayAndTime assigns a 1-based day;
     * retrieveWinnerForSpecificDay skips rows where it is null.
     */
    private Integer dayNumber;

    /**
     * Empty Constructor*/
    public LeaderboardEntryObject() {
    }

    /**
     * Takes the row key from the snapshot key. The points list stays empty and eventUser stays
     * null, so the user must be set separately. Both values are cast to Long, which holds when the
     * database stores them as whole numbers.
     */
    public LeaderboardEntryObject(DataSnapshot dataSnapshot) {
        this.eventuserKey = dataSnapshot.getKey();
        if (dataSnapshot.hasChild("won_at_timestamp")) {
            this.isAlreadyAWinner = true;
            this.wonAtTimestamp = (Long) dataSnapshot.child("won_at_timestamp").getValue();
        }
        if (dataSnapshot.hasChild("total_points")) {
            this.totalEventUserPoints = (Long) dataSnapshot.child("total_points").getValue();
        }
    }

    /**
     * Copies the list so later changes to the caller's list don't alter this row, then sums it:
     * values 5, null and 3 give a total of 8. The key comes from the first record, so all records
     * should belong to one participant. An empty list leaves the key null and the total 0.
     */
    public LeaderboardEntryObject(List<EventParticipantPoints> participantPointsList) {
        this.eventParticipantPointsList = new ArrayList<>(participantPointsList);
        for (EventParticipantPoints points : participantPointsList) {
            if (points.getValue() != null) {
                this.totalEventUserPoints = totalEventUserPoints + points.getValue();
            }
        }
        if (participantPointsList.size() > 0) {
            this.eventuserKey =  participantPointsList.get(0).getParticipantKey();
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other scrambles the fields. Boxed fields go through readValue so a null written out comes
     * back as null.
     */
    protected LeaderboardEntryObject(Parcel in) {
        eventUser = in.readParcelable(User.class.getClassLoader());
        eventuserKey = in.readString();
        eventParticipantPointsList = in.createTypedArrayList(EventParticipantPoints.CREATOR);
        totalEventUserPoints = (Long) in.readValue(Long.class.getClassLoader());
        isAlreadyAWinner = (Boolean) in.readValue(Boolean.class.getClassLoader());
        wonAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Passes filterDay + 1 to EventParticipantPoints.retrieveSessionFromSpecificDay, so a caller's
     * 0 asks that method for day 1. The filter runs on the current list, so a second call narrows
     * the already-filtered records, not the original ones.
     */
    public void setFilteredEventPointsList(int filterDay) {
        List<EventParticipantPoints> filteredList = EventParticipantPoints.retrieveSessionFromSpecificDay(eventParticipantPointsList, filterDay + 1);

        this.eventParticipantPointsList = new ArrayList<>(filteredList);
        // The total is reset and rebuilt from the kept records only, skipping null values, so it
        // matches the list after filtering.
        this.totalEventUserPoints = 0L;
        // Recalculate Total Points
        for (EventParticipantPoints points : this.eventParticipantPointsList) {
            Log.e("TAG", "Event Points: " + points.toString());
            if (points.getValue() != null) {
                this.totalEventUserPoints = totalEventUserPoints + points.getValue();
            }
        }

    }

    /**
     * Returns a new list of the rows whose winner flag equals isAlreadyWinner, in input order; the
     * input list is left unchanged.
     */
    public static ArrayList<LeaderboardEntryObject> filterLeaderboardList(ArrayList<LeaderboardEntryObject> eventParticipantPoints,
                                                                          boolean isAlreadyWinner) {
        ArrayList<LeaderboardEntryObject> filteredList = new ArrayList<>();
        for (LeaderboardEntryObject leaderboardEntryObject : eventParticipantPoints) {
            if (leaderboardEntryObject.isAlreadyAWinner.equals(isAlreadyWinner)) {
                filteredList.add(leaderboardEntryObject);
            }
        }
        return filteredList;
    }

    /**
     * Selects rows whose dayNumber equals day, using the 1-based numbers set by
     * arrangeParticipantPointsByDayAndTime. That method must run first, or every row is skipped as
     * null.
     */
    public static ArrayList<LeaderboardEntryObject> retrieveWinnerForSpecificDay(ArrayList<LeaderboardEntryObject> eventParticipantPoints, int day) {
        ArrayList<LeaderboardEntryObject> filteredList = new ArrayList<>();
        for (LeaderboardEntryObject leaderboardEntryObject : eventParticipantPoints) {
            if (leaderboardEntryObject.getDayNumber() != null) {
                Log.e("EPP", "Participant " + leaderboardEntryObject.getEventuserKey());
                Log.e("EPP", "Participant " + leaderboardEntryObject.getDayNumber());
                // getDayNumber() is unboxed here, so this compares values, not Integer identities.
                if (leaderboardEntryObject.getDayNumber() == day) {
                    filteredList.add(leaderboardEntryObject);
                }
            } else {
                Log.e("EPP", "Day is null");
            }
        }
        return filteredList;
    }

    /**
     * Sorts the list in place by win time, then walks it giving rows a day number. The first row
     * whose win time lies inside the event window is matched to a slot of
     * event.getTimestampList(), which must hold at least getEventDaySpan() + 1 entries. Later rows
     * keep that day while they share a calendar day with the row before, and move to the next day
     * when they don't. Rows before the first in-window row get no day.
     */
    public static void arrangeParticipantPointsByDayAndTime(List<LeaderboardEntryObject> eventParticipantPoints, Event event) {

        // A row with a null win time compares as equal to every row, so the sort leaves it
        // wherever it happens to fall. The default 0L is not null and sorts first.
        Collections.sort(eventParticipantPoints, new Comparator<LeaderboardEntryObject>() {

            @Override
            public int compare(LeaderboardEntryObject lhs, LeaderboardEntryObject rhs) {
                if (lhs.getWonAtTimestamp() != null && rhs.getWonAtTimestamp() != null) {
                    return new Date(lhs.getWonAtTimestamp()).compareTo(new Date(rhs.getWonAtTimestamp()));
                }
                return 0;
            }
        });

        int dayNumber = event.getEventDaySpan();
        int timestampDayValue = 1;
        boolean startDate = false;

        for (int asdf = 0; asdf < eventParticipantPoints.size(); asdf++) {
            LeaderboardEntryObject leaderboardEntryObject = eventParticipantPoints.get(asdf);
            // Until a starting day is found, each row is tested against the event window. Once
            // startDate is true this block is skipped, and days advance only by calendar
            // comparison with the previous row.
            if (!startDate) {
                if (leaderboardEntryObject.getWonAtTimestamp() >= event.getEventStartTimestamp() &&
                        leaderboardEntryObject.getWonAtTimestamp() <= event.getEventEndTimestamp()) {

                    // Find the day slot that contains the first winning timestamp
                    for (int i = 0; i < dayNumber + 1; i++) {

                        // Slot i covers timestampList[i] up to, but not including, timestampList[i
                        // + 1]. The last slot runs to the event end inclusive. The inner slots
                        // give day i + 1 and the last slot gives dayNumber + 1.
                        if (i < dayNumber) {
                            if (leaderboardEntryObject.getWonAtTimestamp() >= event.getTimestampList().get(i) &&
                                    leaderboardEntryObject.getWonAtTimestamp() < event.getTimestampList().get(i + 1)) {
                                // Example: with a day span of 2 and a win time between the second
                                // and third timestamps, i is 1 and the row starts on day 2. The
                                // loop does not stop at a match, so if slots overlap, the last
                                // matching slot wins.
                                timestampDayValue = i + 1;
                                startDate = true;

                            }
                        } else {
                            if (leaderboardEntryObject.getWonAtTimestamp() >= event.getTimestampList().get(i) &&
                                    leaderboardEntryObject.getWonAtTimestamp() <= event.getEventEndTimestamp()) {
                                timestampDayValue = dayNumber + 1;
                                startDate = true;

                            }
                        }
                    }
                }
            }

            if (startDate) {
                if (asdf == 0) {
                    // The first row in sorted order only gets a day here if it is itself the
                    // in-window starting row.
                    leaderboardEntryObject.setDayNumber(timestampDayValue);
                } else {

                    // Once the counter passes dayNumber + 1, no later row gets a day. Example:
                    // with a span of 2 and a start on day 2, rows on three further distinct dates
                    // get days 3, then 4, then nothing. Rows sharing a date with the previous row
                    // share its day.
                    if (timestampDayValue <= dayNumber + 1) {
                        Date currentDate = new Date(leaderboardEntryObject.getWonAtTimestamp());
                        Date previousDate = new Date(eventParticipantPoints.get(asdf - 1).getWonAtTimestamp());
                        Log.e("TAG", "Current:Previous " + currentDate.toString() + ":" + previousDate.toString());
                        // DateUtil.areSameDay decides whether this row shares the previous row's
                        // day number.
                        if (DateUtil.areSameDay(currentDate, previousDate)) {
                            leaderboardEntryObject.setDayNumber(timestampDayValue);
                        } else {
                            // The day advances only when the previous row already has a number. So
                            // the in-window starting row, reached after unnumbered out-of-window
                            // rows, keeps its matched slot day instead of the next one.
                            if (eventParticipantPoints.get(asdf - 1).getDayNumber() != null) {
                                timestampDayValue += 1;
                                leaderboardEntryObject.setDayNumber(timestampDayValue);
                            } else {
                                leaderboardEntryObject.setDayNumber(timestampDayValue);
                            }
                        }
                    }
                }
            }

        }
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public Long getWonAtTimestamp() {
        return wonAtTimestamp;
    }

    public void setWonAtTimestamp(Long wonAtTimestamp) {
        this.wonAtTimestamp = wonAtTimestamp;
    }

    public String getEventuserKey() {
        return eventuserKey;
    }

    public void setEventuserKey(String eventuserKey) {
        this.eventuserKey = eventuserKey;
    }

    public User getEventUser() {
        return eventUser;
    }

    public void setEventUser(User eventUser) {
        this.eventUser = eventUser;
    }

    public List<EventParticipantPoints> getEventParticipantPointsList() {
        return eventParticipantPointsList;
    }

    public void setEventParticipantPointsList(List<EventParticipantPoints> eventParticipantPointsList) {
        this.eventParticipantPointsList = eventParticipantPointsList;
    }

    public Long getTotalEventUserPoints() {
        return totalEventUserPoints;
    }

    public void setTotalEventUserPoints(Long totalEventUserPoints) {
        this.totalEventUserPoints = totalEventUserPoints;
    }

    public Boolean getAlreadyAWinner() {
        return isAlreadyAWinner;
    }

    public void setAlreadyAWinner(Boolean alreadyAWinner) {
        isAlreadyAWinner = alreadyAWinner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel layout read back by the Parcel constructor.
        dest.writeParcelable(eventUser, flags);
        dest.writeString(eventuserKey);
        dest.writeTypedList(eventParticipantPointsList);
        dest.writeValue(totalEventUserPoints);
        dest.writeValue(isAlreadyAWinner);
        dest.writeValue(wonAtTimestamp);
        dest.writeValue(dayNumber);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<LeaderboardEntryObject> CREATOR = new Parcelable.Creator<LeaderboardEntryObject>() {
        @Override
        public LeaderboardEntryObject createFromParcel(Parcel in) {
            return new LeaderboardEntryObject(in);
        }

        @Override
        public LeaderboardEntryObject[] newArray(int size) {
            return new LeaderboardEntryObject[size];
        }
    };
}
