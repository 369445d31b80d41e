/*
 * Serves user data as LiveData through a repository set by init: one user's details, the list of
 * all users, and the ids of a user's events. getUserData creates a fresh MutableLiveData and
 * passes it to the repository to fill; getUserKeywords and checkUserNetworking then reuse that
 * same holder, so getUserData has to run first for them to have one.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.User;
import com.dorvanor.conference.pic.repositories.UserRepository;

import java.util.List;

public class UserViewmodel extends ViewModel {
    private UserRepository userRepository;
    private MutableLiveData<User> userLiveData;
    private LiveData<List<User>> userListLiveData;
    private LiveData<List<String>> userEvents;

    public void init(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    public LiveData<User> getUserData(String uid) {
        // Replaces any earlier holder, so later keyword and networking results go to this one.
        userLiveData = new MutableLiveData<>();
        userRepository.getUserDetails(userLiveData, uid);
        return userLiveData;
    }

    public LiveData<List<User>> getUserList() {
        userListLiveData = userRepository.getListOfUsers();
        return userListLiveData;
    }

    public LiveData<User> getUserKeywords(String userId, String eventId) {
        // Before any getUserData call userLiveData is null, and that null is what the repository
        // receives.
        userRepository.getUserKeywords(userLiveData, userId, eventId);
        return userLiveData;
    }

    public LiveData<User> checkUserNetworking(String userId, String eventId) {
        userRepository.checkUserNetworking(userLiveData, userId, eventId);
        return userLiveData;
    }

    public LiveData<List<String>> getUserEventsId(String uid) {
        userEvents = userRepository.getUserEventsList(uid);
        return userEvents;
    }

    public void removeObservers(LifecycleOwner owner) {
        if (userLiveData != null) userLiveData.removeObservers(owner);
        if (userListLiveData != null) userListLiveData.removeObservers(owner);
        if (userEvents != null) userEvents.removeObservers(owner);
    }
}
