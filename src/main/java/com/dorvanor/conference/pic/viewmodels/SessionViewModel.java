/*
 * Exposes session data of an event as LiveData, all loaded through a repository that init
 * supplies: the session list, one session, the ids of sessions a user joined, keyword data for all
 * sessions or for one, and a user's attendance details for a session. Keyword data for all
 * sessions and attendance details arrive as raw Firebase DataSnapshot values rather than model
 * objects. Each getter re-queries the repository and keeps only its latest LiveData in its own
 * field, and removeAllObservers detaches a lifecycle owner from all six of those fields.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.pic.models.Session;
import com.dorvanor.conference.pic.repositories.SessionsRepository;

import java.util.List;

public class SessionViewModel extends ViewModel {
    private SessionsRepository sessionsRepository;
    private LiveData<List<Session>> sessionsList;
    private LiveData<Session> sessionLiveData;
    private LiveData<List<String>> joinedSessionsIdList;
    private LiveData<DataSnapshot> allSessionKeywordSnapshot;
    private LiveData<DataSnapshot> sessionAttendanceSnapshot;
    private LiveData<List<String>> singleSessionKeywordList;

    public void init(SessionsRepository sessionsRepository) {
        this.sessionsRepository = sessionsRepository;
    }

    public LiveData<List<Session>> getSessionsList() {
        // No caching here: a second call replaces this field, and the previous LiveData is no
        // longer reached by removeAllObservers.
        sessionsList = sessionsRepository.getEventsSessionList();
        return sessionsList;
    }

    public LiveData<Session> getSession(String sessionId) {
        sessionLiveData = sessionsRepository.getEventSession(sessionId);
        return sessionLiveData;
    }

    public LiveData<List<String>> getJoinedSessionsId(String userId, String eventId) {
        // Arguments go to the repository in the same userId, eventId order.
        joinedSessionsIdList = sessionsRepository.getJoinedSessionsIds(userId, eventId);
        return joinedSessionsIdList;
    }

    public LiveData<DataSnapshot> getAllSessionKeywords(String eventId) {
        allSessionKeywordSnapshot = sessionsRepository.getAllSessionKeywords(eventId);
        return allSessionKeywordSnapshot;
    }

    public LiveData<List<String>> getSingleSessionKeywordList(String sessionId, String eventId) {
        singleSessionKeywordList = sessionsRepository.getSessionKeywords(sessionId, eventId);
        return singleSessionKeywordList;
    }

    /**
     * The order is eventId, sessionId, userId, unlike getJoinedSessionsId's userId, eventId, and a
     * swap is not caught at compile time.
     */
    public LiveData<DataSnapshot> getSessionAttendanceDetails(String eventId, String sessionId, String userId) {
        sessionAttendanceSnapshot = sessionsRepository.getSessionAttendanceDetails(eventId, sessionId, userId);
        return sessionAttendanceSnapshot;
    }

    /**
     * Each field is null-checked because any getter may not have been called yet.
     */
    public void removeAllObservers(LifecycleOwner owner) {
        if (singleSessionKeywordList != null) singleSessionKeywordList.removeObservers(owner);
        if (allSessionKeywordSnapshot != null) allSessionKeywordSnapshot.removeObservers(owner);
        if (joinedSessionsIdList != null) joinedSessionsIdList.removeObservers(owner);
        if (sessionLiveData != null) sessionLiveData.removeObservers(owner);
        if (sessionsList != null) sessionsList.removeObservers(owner);
        if (sessionAttendanceSnapshot != null) sessionAttendanceSnapshot.removeObservers(owner);
    }
}
