/*
 * Asks a repository for the Uri of a stored document, given a local directory, a document id and
 * an event id, and returns it as LiveData. Only the LiveData from the latest getDocumentUri call
 * is kept for removeObservers.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.net.Uri;

import com.dorvanor.conference.pic.repositories.FirebaseStorageDocumentRepository;

import java.io.File;

public class FirebaseStorageDocumentViewModel extends ViewModel {
    private FirebaseStorageDocumentRepository firebaseStorageDocumentRepository;
    private LiveData<Uri> documentUri;

    public void init(FirebaseStorageDocumentRepository firebaseStorageDocumentRepository) {
        this.firebaseStorageDocumentRepository = firebaseStorageDocumentRepository;
    }

    public LiveData<Uri> getDocumentUri(File documentDir, String docId, String eventId) {
        // The three arguments are passed on unchanged and in the same order.
        documentUri = firebaseStorageDocumentRepository.getDocumentUri(documentDir, docId, eventId);
        return documentUri;
    }

    public void removeObservers(LifecycleOwner owner) {
        if (documentUri != null) documentUri.removeObservers(owner);
    }
}
