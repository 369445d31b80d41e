/*
 * Exposes event documents to a UI as LiveData, as a full list or as one document by id, loaded
 * through a repository that init must supply before either getter runs.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.dorvanor.conference.pic.models.EventDocuments;
import com.dorvanor.conference.pic.repositories.EventDocumentsRepository;

import java.util.List;

public class EventDocumentsViewModel extends ViewModel {
    private EventDocumentsRepository eventDocumentsRepository;
    private LiveData<List<EventDocuments>> eventDocumentsList;
    private LiveData<EventDocuments> eventDocument;

    public void init(EventDocumentsRepository eventDocumentsRepository) {
        this.eventDocumentsRepository = eventDocumentsRepository;
    }

    public LiveData<List<EventDocuments>> getEventDocumentList() {
        // Cached on first call; later calls reuse the same LiveData without asking the repository
        // again.
        if (eventDocumentsList == null) {
            eventDocumentsList = eventDocumentsRepository.getEventDocumentsList();
        }
        return eventDocumentsList;
    }

    public LiveData<EventDocuments> getEventDocument(@NonNull String docId) {
        // As with the list, the first docId wins: once this field is set, it is returned for any
        // later docId.
        if (eventDocument == null) {
            eventDocument = eventDocumentsRepository.getEventDocument(docId);
        }
        return eventDocument;
    }

    /**
     * Detaches the owner only from the single-document LiveData; observers on the list stay in
     * place.
     */
    public void removeAllObservers(LifecycleOwner owner) {
        if (eventDocument != null) eventDocument.removeObservers(owner);
    }
}
