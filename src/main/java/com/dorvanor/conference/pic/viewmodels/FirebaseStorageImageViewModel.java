/*
 * Resolves image Uris for speaker profiles, newsfeed posts, the event logo, sponsors and user
 * profiles through one repository set by init. All five getters share the imageUri field, so
 * removeObservers detaches the owner only from the LiveData returned by whichever getter ran last.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.net.Uri;

import com.dorvanor.conference.pic.repositories.FirebaseStorageImageRepository;

public class FirebaseStorageImageViewModel extends ViewModel {
    private FirebaseStorageImageRepository imageRepository;
    private LiveData<Uri> imageUri;

    public void init(FirebaseStorageImageRepository imageRepository) {
        this.imageRepository = imageRepository;
    }

    public LiveData<Uri> getSpeakerProfileUri(String url) {
        // Overwrites whatever an earlier getter stored, even for another kind of image.
        imageUri = imageRepository.getSpeakerProfilePicture(url);
        return imageUri;
    }

    public LiveData<Uri> getNewsfeedPostImage(String url) {
        imageUri = imageRepository.getNewsFeedPostPicture(url);
        return imageUri;
    }

    public LiveData<Uri> getEventLogoImage() {
        // Takes no url, unlike the other four getters.
        imageUri = imageRepository.getEventLogoImage();
        return imageUri;
    }

    public LiveData<Uri> getSponsorImage(String url) {
        imageUri = imageRepository.getSponsorPicture(url);
        return imageUri;
    }

    public LiveData<Uri> getUserProfileUri(String url) {
        imageUri = imageRepository.getUserProfilePicture(url);
        return imageUri;
    }

    public void removeObservers(LifecycleOwner owner) {
        // Null until one of the getters has run.
        if (imageUri != null) {
            imageUri.removeObservers(owner);
        }
    }
}
