/*
 * Unit tests of Session's static rules on sessions built by session(), each lasting one hour from
 * its start. They check the day number given by arrangeSessionsByDayAndTime and the lists from
 * retrieveSessionFromSpecificDay, time conflicts with joined sessions in isSessionConflict, and
 * the joining window in isSessionJoiningPeriodExpired.
 */
package com.dorvanor.conference.pic.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvanor.conference.pic.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/** The rules the schedule and joining rest on: sessions by day, the time conflict and the closing time. */
public class SessionTest extends AppTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final long START = 1899334800000L; // 2030-03-10 01:00 UTC, as the sample event

    /**
     * Every session in these tests ends exactly one hour after it starts, which the conflict
     * boundaries below rely on.
     */
    private static Session session(String id, long start, boolean joined) {
        Session session = new Session();
        session.setSessionId(id);
        session.setStartTimestamp(start);
        session.setEndTimestamp(start + HOUR);
        session.setJoined(joined);
        return session;
    }

    @Test
    public void sessionsGetTheirEventDayAndThoseOutsideTheEventNone() {
        TimeZone saved = TimeZone.getDefault();
        // Day assignment is checked in UTC; the previous default zone is restored in finally so
        // later tests keep their own.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Event event = new Event();
            event.setEventStartTimestamp(START);
            event.setEventEndTimestamp(START + DAY + 9 * HOUR);
            event.setEventDaySpan(1);
            event.setTimestampList(Arrays.asList(START, START + DAY));
            Session before = session("before", START - DAY, false);
            Session secondDay = session("secondDay", START + DAY + HOUR, false);
            Session firstDayLate = session("firstDayLate", START + 5 * HOUR, false);
            Session firstDay = session("firstDay", START + HOUR, false);
            Session after = session("after", START + 2 * DAY, false);
            // The sessions are listed out of time order, so the checks below depend on the
            // arranging call to sort them.
            ArrayList<Session> sessions = new ArrayList<>(Arrays.asList(secondDay, after, firstDayLate, before, firstDay));

            Session.arrangeSessionsByDayAndTime(sessions, event);
            // Day 1 holds its two sessions in start order, although they were listed the other way
            // round.
            assertEquals(Arrays.asList(firstDay, firstDayLate), Session.retrieveSessionFromSpecificDay(sessions, 1));
            assertEquals(Arrays.asList(secondDay), Session.retrieveSessionFromSpecificDay(sessions, 2));
            // Sessions before the event's start or on or after its end get no day number.
            assertNull(before.getDayNumber());
            assertNull(after.getDayNumber());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void aSessionConflictsWithAJoinedOneStartingAtTheSameTime() {
        Session candidate = session("candidate", START, false);
        Session other = session("other", START, false);
        // The joined session starts exactly when the candidate ends, so it does not conflict with
        // it.
        ArrayList<Session> day = new ArrayList<>(Arrays.asList(candidate, other, session("later", START + HOUR, true)));
        assertFalse(Session.isSessionConflict(candidate, day));
        other.setJoined(true);
        assertTrue(Session.isSessionConflict(candidate, day));
        // Leaving a joined session is no conflict with itself.
        assertFalse(Session.isSessionConflict(other, new ArrayList<>(Arrays.asList(other))));
    }

    @Test
    public void aSessionStartingWhileAJoinedOneRunsConflicts() {
        ArrayList<Session> day = new ArrayList<>(Arrays.asList(session("joined", START, true)));
        // A start half an hour into the joined hour conflicts, but a start at its end does not, so
        // a session's end is exclusive.
        assertTrue(Session.isSessionConflict(session("during", START + HOUR / 2, false), day));
        assertFalse(Session.isSessionConflict(session("after", START + HOUR, false), day));
    }

    @Test
    public void joiningClosesTenMinutesBeforeTheStart() {
        long now = System.currentTimeMillis();
        // Fifteen minutes ahead is still open and nine minutes ahead is closed, which puts the
        // cut-off between them; a session that has already started is closed too.
        assertFalse(Session.isSessionJoiningPeriodExpired(session("soon", now + 15 * 60000L, false)));
        assertTrue(Session.isSessionJoiningPeriodExpired(session("closing", now + 9 * 60000L, false)));
        assertTrue(Session.isSessionJoiningPeriodExpired(session("started", now - HOUR, false)));
    }
}
