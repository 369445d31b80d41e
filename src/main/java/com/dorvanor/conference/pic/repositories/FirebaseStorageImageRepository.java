/*
 * Resolves download URIs for images kept in Firebase Storage (speaker, news-feed post, sponsor,
 * user profile and event banner images) and hands each back as a LiveData. The two-argument
 * constructor opens the application's storage bucket and builds one StorageReference per image
 * kind through StorageHelper. Each getter asks its reference, or a child named key + ".jpg", for a
 * download URL and posts the outcome when the task completes. Every getter returns its LiveData at
 * once; it stays empty until the callback posts either the URI or null.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.helpers.StorageHelper;

/**
 * This class is responsible for loading the Image from Firebase and
 * ensuring the image url is stored within a LiveData Object
 */

public class FirebaseStorageImageRepository {
    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves it and every
     * reference null.
     */
    private FirebaseStorage firebaseStorage;
    /**
     * Overwritten by each two-argument construction, so it holds the most recently built instance.
     */
    private static FirebaseStorageImageRepository sInstance;

    /**
     * The four event references are set only for a non-empty event key. The user reference is set
     * for a non-null user id and is replaced again by getUserProfilePicture.
     */
    private StorageReference speakerStorageReference,
            sponsorsStorageReference,
            eventBannerStorageReference,
            userProfileStorageReference,
            newsfeedStorageReference;

    /**
     * Leaves all fields null and does not register the object in sInstance.
     */
    public FirebaseStorageImageRepository() {
    }

    /**
     * Returns null until the two-argument constructor has run at least once.
     */
    public static FirebaseStorageImageRepository getsInstance() {
        return sInstance;
    }

    public FirebaseStorageImageRepository(@Nullable String eventKey, @Nullable String currentUserId) {
        sInstance = this;
        firebaseStorage = FirebaseStorage.getInstance(ConferenceApplication.STORAGE_BUCKET);
        // A null or empty event key leaves the speaker, news-feed, sponsor and banner references
        // null, so getUserProfilePicture is then the getter whose reference can be set.
        if (eventKey != null && eventKey.length() > 0) {
            speakerStorageReference = StorageHelper.getStorageRefForReadingSpeakers(firebaseStorage, eventKey);
            newsfeedStorageReference = StorageHelper.getStorageRefForReadingPosts(firebaseStorage, eventKey);
            sponsorsStorageReference = StorageHelper.getStorageRefForEventPartners(firebaseStorage, eventKey);
            eventBannerStorageReference = StorageHelper.getStorageRefForEventBanner(firebaseStorage, eventKey);
        }

        // Unlike the event key, an empty user id is accepted here.
        if (currentUserId != null) {
            userProfileStorageReference = StorageHelper.getStorageRefForUsers(firebaseStorage, currentUserId);
        }

    }

    /**
     * Looks up <speakerKey>.jpg under the speaker reference; for example, the key "s12" resolves
     * the object "s12.jpg". postValue delivers the result to observers on the main thread.
     */
    public LiveData<Uri> getSpeakerProfilePicture(String speakerKey) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        speakerStorageReference.child(speakerKey + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // A failed task, such as a missing object, and a success with no result both post
                // null, so observers get a value in every outcome.
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }


    /**
     * Same lookup as the speaker picture, against the news-feed reference and
     * <newsFeedPostKey>.jpg.
     */
    public LiveData<Uri> getNewsFeedPostPicture(String newsFeedPostKey) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        newsfeedStorageReference.child(newsFeedPostKey + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }


    /**
     * A non-null argument replaces the stored user reference, so later calls that pass null reuse
     * the user asked for last, or the one from the constructor.
     */
    public LiveData<Uri> getUserProfilePicture(@Nullable String currentUserString) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        if (currentUserString != null) {
            userProfileStorageReference = StorageHelper.getStorageRefForUsers(firebaseStorage, currentUserString);
        }

        // With no argument and no stored reference, no request is made and the returned LiveData
        // never receives a value.
        if (userProfileStorageReference != null) {
            // The user reference is read directly, with no ".jpg" child appended.
            userProfileStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            data.postValue(task.getResult());
                        } else {
                            data.postValue(null);
                        }

                    } else {
                        data.postValue(null);
                    }
                }
            });
        }
        return data;
    }

    /**
     * Same lookup as the speaker picture, against the sponsor reference and <sponsorKey>.jpg.
     */
    public LiveData<Uri> getSponsorPicture(String sponsorKey) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        sponsorsStorageReference.child(sponsorKey + ".jpg").getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }

    /**
     * The banner reference already names the image, so no child is resolved.
     */
    public LiveData<Uri> getEventLogoImage() {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        eventBannerStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        data.postValue(task.getResult());
                    } else {
                        data.postValue(null);
                    }
                } else {
                    data.postValue(null);
                }
            }
        });
        return data;
    }
}
