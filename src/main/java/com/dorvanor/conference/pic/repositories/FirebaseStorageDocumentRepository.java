/*
 * Downloads one document from Firebase Storage into a local file and reports the file's Uri
 * through LiveData. The constructor fixes the storage bucket and the event's documents folder;
 * getDocumentUri then starts a download and posts the local file Uri on success or null on
 * failure.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.helpers.StorageHelper;

import java.io.File;

public class FirebaseStorageDocumentRepository {

    private static FirebaseStorageDocumentRepository sInstance;

    private FirebaseStorage firebaseStorage;
    private StorageReference firebaseDocumentsStorageReference;

    public FirebaseStorageDocumentRepository(String eventKey) {

        sInstance = this;
        // The bucket comes from ConferenceApplication.STORAGE_BUCKET rather than the app's default
        // bucket.
        this.firebaseStorage = FirebaseStorage.getInstance(ConferenceApplication.STORAGE_BUCKET);
        this.firebaseDocumentsStorageReference = StorageHelper.getStorageRefForReadingDocuments(firebaseStorage,eventKey);
    }
    /**
     * Leaves firebaseDocumentsStorageReference null, so getDocumentUri throws a
     * NullPointerException on such an instance.
     */
    public FirebaseStorageDocumentRepository() {
    }

    public LiveData<Uri> getDocumentUri(final File localFile, String folderName, String path) {

        final MutableLiveData<Uri> uri = new MutableLiveData<>();

        // folderName and path are joined with no separator, so the caller supplies the slash:
        // "docs/" plus "agenda.pdf" names docs/agenda.pdf under the event folder.
        firebaseDocumentsStorageReference.child(folderName + path).getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                Log.e("Documents", "Success In Loading");
                // Posts null instead of building a Uri when localFile is null.
                if (localFile != null)
                    uri.postValue(Uri.fromFile(localFile));
                else
                    uri.postValue(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // On failure a null value is posted so observers of this LiveData are not left
                // waiting.
                Log.e("Documents", "Fail to download", e);
                uri.postValue(null);
            }
        });
        return uri;
    }
}
