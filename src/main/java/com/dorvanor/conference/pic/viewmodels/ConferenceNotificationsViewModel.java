/*
 * Gives a UI a LiveData list of conference notifications fetched through a repository, which init
 * must set before getNotificationsList runs.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.ConferenceNotifications;
import com.dorvanor.conference.pic.repositories.ConferenceNotificationsRepository;

import java.util.List;

public class ConferenceNotificationsViewModel extends ViewModel {
    private ConferenceNotificationsRepository conferenceNotificationsRepository;
    private LiveData<List<ConferenceNotifications>> conferenceDocumentsList;

    public void init(ConferenceNotificationsRepository conferenceNotificationsRepository) {
        this.conferenceNotificationsRepository = conferenceNotificationsRepository;
    }

    public LiveData<List<ConferenceNotifications>> getNotificationsList(Boolean isAlert) {
        // Only the first call reaches the repository; every later call returns that cached
        // LiveData, so the isAlert of the first call decides what it holds.
        if (conferenceDocumentsList == null) conferenceDocumentsList = conferenceNotificationsRepository.getNotificationsList(isAlert);
        return conferenceDocumentsList;
    }
}
