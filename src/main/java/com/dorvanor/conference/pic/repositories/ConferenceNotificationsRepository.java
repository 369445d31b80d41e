/*
 * Hands callers LiveData holders for lists of ConferenceNotifications; each call to
 * getNotificationsList creates its own MutableLiveData, and neither constructor sets the database
 * fields.
 */
package com.dorvanor.conference.pic.repositories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.pic.models.ConferenceNotifications;

import java.util.List;

public class ConferenceNotificationsRepository {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference conferenceNotificationsDatabaseReference;

    private static ConferenceNotificationsRepository sInstance;

    public ConferenceNotificationsRepository(String eventKey) {
    }

    public ConferenceNotificationsRepository() {
    }

    /**
     * The flag is unboxed by the if test, so passing null throws a NullPointerException before
     * anything is returned.
     */
    public LiveData<List<ConferenceNotifications>> getNotificationsList(Boolean getSingleValueEvent) {

        MutableLiveData<List<ConferenceNotifications>> mutableLiveData = new MutableLiveData<>();

        if (getSingleValueEvent) {
        }

        return mutableLiveData;
    }
}
