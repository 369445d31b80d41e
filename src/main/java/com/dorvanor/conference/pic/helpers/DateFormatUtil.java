package com.dorvanor.conference.pic.helpers;

import org.threeten.bp.ZonedDateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Day spans of events and "time ago" texts of posts, comments and notifications.
 */
public class DateFormatUtil {

    /**
     * Number of calendar days from start to end in the device's time zone: 0 for a one-day event,
     * 1 for an event over two days.
     */
    public static int retriveTimeDifferenceDays(Date start, Date end) {
        // Rounded, so a day shortened or lengthened by a daylight saving change still counts as one.
        return (int) Math.round((startOfDay(end) - startOfDay(start)) / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Same as {@link #retriveTimeDifferenceDays(Date, Date)} for timestamps in milliseconds.
     */
    public static int retrieveTimeDifferenceDays(Long startTimestamp, Long endTimestamp) {
        return retriveTimeDifferenceDays(new Date(startTimestamp), new Date(endTimestamp));
    }

    /**
     * Time elapsed since a timestamp in milliseconds, e.g. "45s ago", "5m ago", "3h ago", "2d ago".
     */
    public static String timeSinceSeconds(long timestamp) {
        long seconds = Math.max(0, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - timestamp));
        if (seconds < 60) {
            return seconds + "s ago";
        } else if (seconds < TimeUnit.HOURS.toSeconds(1)) {
            return TimeUnit.SECONDS.toMinutes(seconds) + "m ago";
        } else if (seconds < TimeUnit.DAYS.toSeconds(1)) {
            return TimeUnit.SECONDS.toHours(seconds) + "h ago";
        }
        return TimeUnit.SECONDS.toDays(seconds) + "d ago";
    }

    public static String timeSince(ZonedDateTime dateTime) {
        return timeSinceSeconds(dateTime.toInstant().toEpochMilli());
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
