/*
 * Loads either the main event or one event by id through a repository set by init, returning it as
 * LiveData. Both getters write the same field, so removeObservers reaches only whichever LiveData
 * was returned last.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.Event;
import com.dorvanor.conference.pic.repositories.EventsRepository;

public class EventsViewModel extends ViewModel {
    private EventsRepository eventsRepository;
    private LiveData<Event> eventLiveData;

    public void init(EventsRepository eventsRepository) {
        this.eventsRepository = eventsRepository;
    }

    public LiveData<Event> getMainEvent() {
        // Replaces any LiveData from getEventDetails in the shared field.
        eventLiveData = eventsRepository.getMainEvent();
        return eventLiveData;
    }

    public LiveData<Event> getEventDetails(String eventId) {
        eventLiveData = eventsRepository.getEventDetail(eventId);
        return eventLiveData;
    }

    public void removeObservers(LifecycleOwner owner) {
        if (eventLiveData != null) eventLiveData.removeObservers(owner);
    }
}
