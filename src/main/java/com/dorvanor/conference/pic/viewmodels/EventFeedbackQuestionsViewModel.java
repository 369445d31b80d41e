/*
 * Loads event feedback questions through a repository set by init and hands them out as a LiveData
 * list that is created once per ViewModel and can have an owner's observers removed.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.EventFeedbackQuestion;
import com.dorvanor.conference.pic.repositories.EventFeedbackQuestionsRepository;

import java.util.List;

public class EventFeedbackQuestionsViewModel extends ViewModel {
    private EventFeedbackQuestionsRepository eventFeedbackQuestionsRepository;
    private LiveData<List<EventFeedbackQuestion>> eventFeedbackQuestionsList;

    public void init(EventFeedbackQuestionsRepository eventFeedbackQuestionsRepository) {
        this.eventFeedbackQuestionsRepository = eventFeedbackQuestionsRepository;
    }

    public LiveData<List<EventFeedbackQuestion>> getEventFeedbackQuestionsList() {
        // The repository is queried only on the first call; later calls return the cached
        // LiveData.
        if (eventFeedbackQuestionsList == null) {
            eventFeedbackQuestionsList = eventFeedbackQuestionsRepository.getFeedbackQuestions();
        }
        return eventFeedbackQuestionsList;
    }

    public void removeObservers(LifecycleOwner owner) {
        // Null before the first getter call, so removing observers then does nothing.
        if (eventFeedbackQuestionsList != null) {
            eventFeedbackQuestionsList.removeObservers(owner);
        }
    }
}
