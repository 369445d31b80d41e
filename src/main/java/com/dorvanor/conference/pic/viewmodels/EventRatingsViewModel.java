/*
 * Fetches a user's rating for an exhibitor, a speaker or a session as LiveData, keeping the latest
 * one of each kind so removeAllObservers can detach an owner from all three. Exhibitor and session
 * ratings come back from the repository as ready LiveData, while the speaker rating is a
 * MutableLiveData created here and handed to the repository to fill.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.EventRatings;
import com.dorvanor.conference.pic.repositories.EventRatingsRepository;

public class EventRatingsViewModel extends ViewModel {
    private static final String TAG = "EventRatingsViewModel";
    private EventRatingsRepository eventRatingsRepository;
    private LiveData<EventRatings> exhibitorEventRating;
    private MutableLiveData<EventRatings> speakerEventRating;
    private LiveData<EventRatings> sessionEventRating;

    public void init(EventRatingsRepository eventRatingsRepository) {
        this.eventRatingsRepository = eventRatingsRepository;
    }

    /**
     * Every call asks the repository again and replaces the stored LiveData; observers on an older
     * one are not reached by removeAllObservers.
     */
    public LiveData<EventRatings> getExhibitorEventRating(String exhibitId, String userId) {
        exhibitorEventRating = eventRatingsRepository.getExhibitorRating(exhibitId, userId);
        return exhibitorEventRating;
    }

    public LiveData<EventRatings> getSpeakerEventRating(String speakerId, String userId) {
        // A fresh holder per call, so values for a previous speaker are not delivered to observers
        // of this one.
        speakerEventRating = new MutableLiveData<>();
        eventRatingsRepository.getSpeakerRating(speakerId, userId, speakerEventRating);
        return speakerEventRating;
    }

    public LiveData<EventRatings> getSessionEventRating(String sessionId, String userId) {
        sessionEventRating = eventRatingsRepository.getSessionRating(sessionId, userId);
        return sessionEventRating;
    }

    public void removeAllObservers(LifecycleOwner owner) {
        if (exhibitorEventRating != null) {
            exhibitorEventRating.removeObservers(owner);
        }

        if (speakerEventRating != null) {
            speakerEventRating.removeObservers(owner);
        }

        if (sessionEventRating != null) {
            sessionEventRating.removeObservers(owner);
        }
    }
}
