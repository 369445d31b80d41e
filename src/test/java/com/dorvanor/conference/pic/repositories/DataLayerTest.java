package com.dorvanor.conference.pic.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.LiveData;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.models.EventFeedbackQuestion;
import com.dorvanor.conference.pic.viewmodels.EventFeedbackQuestionsViewModel;
import com.dorvanor.conference.pic.viewmodels.EventsViewModel;
import com.dorvanor.conference.pic.viewmodels.UserViewmodel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data layer on the stand-ins: the application as the manifest starts it, repositories and their queries. */
public class DataLayerTest extends AppTest {

    private static <T> T read(LiveData<T> liveData) {
        final List<T> values = new ArrayList<>();
        liveData.observeForever(values::add);
        idle(100);
        assertEquals(1, values.size());
        return values.get(0);
    }

    @Test
    public void applicationStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ConferenceApplication);
        assertNotNull(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());
        assertTrue(ConferenceApplication.STORAGE_BUCKET.startsWith("gs://"));
    }

    @Test
    public void repositoriesReadTheDataFileAndLaterWrites() {
        UserViewmodel users = new UserViewmodel();
        users.init(new UserRepository(UID));
        assertEquals(Collections.singletonList(EVENT_ID), read(users.getUserEventsId(UID)));

        EventsViewModel events = new EventsViewModel();
        events.init(new EventsRepository(EVENT_ID));
        Event event = read(events.getMainEvent());
        assertEquals("Sample Conference 2026", event.getEventName());
        assertEquals(2, event.getTimestampList().size());

        DatabaseTablesHelper.getCurrentEventDatabaseReference(root(), EVENT_ID).child("name").setValue("Renamed");
        idle(100);
        assertEquals("Renamed", read(events.getEventDetails(EVENT_ID)).getEventName());
    }

    @Test
    public void feedbackQuestionsComeOldestFirst() {
        Map<String, Object> questions = new HashMap<>();
        long[] createdAt = {300L, 100L, 200L};
        for (int i = 0; i < createdAt.length; i++) {
            Map<String, Object> question = new HashMap<>();
            question.put("question", "Q" + createdAt[i]);
            question.put("type", "rating");
            question.put("created_at_timestamp", createdAt[i]);
            questions.put("q" + (char) ('a' + i), question);
        }
        DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(root(), EVENT_ID).setValue(questions);
        EventFeedbackQuestionsViewModel viewModel = new EventFeedbackQuestionsViewModel();
        viewModel.init(new EventFeedbackQuestionsRepository(EVENT_ID));
        List<String> order = new ArrayList<>();
        for (EventFeedbackQuestion question : read(viewModel.getEventFeedbackQuestionsList())) {
            order.add(question.getQuestion());
        }
        assertEquals(Arrays.asList("Q100", "Q200", "Q300"), order);
    }
}
