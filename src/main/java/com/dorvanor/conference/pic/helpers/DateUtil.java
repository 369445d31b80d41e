package com.dorvanor.conference.pic.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date comparisons and texts in the device's time zone and 12/24-hour setting.
 */
public class DateUtil {

    /**
     * True when both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean areSameDay(Date first, Date second) {
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(first);
        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTime(second);
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole minutes from start to end, rounded down (negative when end is before start).
     */
    public static long retrieveTimeDifferenceInMins(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toMinutes(end.getTime() - start.getTime());
    }

    /**
     * Time of day in the system format, e.g. "9:00 AM" or "09:00".
     */
    public static String retrieveDateInSystemTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Date and time range of a session, e.g. "Mar 10, 2026 | 9:00 AM - 10:30 AM".
     */
    public static String getSessionDetailsDateTime(Context context, long startTimestamp, long endTimestamp) {
        Date start = new Date(startTimestamp);
        return DateFormat.getMediumDateFormat(context).format(start) + " | "
                + retrieveDateInSystemTime(context, start) + " - "
                + retrieveDateInSystemTime(context, new Date(endTimestamp));
    }
}
