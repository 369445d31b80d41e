/*
 * Provides keyword lists as LiveData through a repository set by init: the event's keywords,
 * fetched once and cached, and a user's keywords, fetched anew on each call. The user lookup takes
 * an event keyword list as input, which a caller can obtain from getEventKeywordList first.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.Keyword;
import com.dorvanor.conference.pic.repositories.KeywordRepository;

import java.util.List;

public class KeywordViewModel extends ViewModel {
    private KeywordRepository keywordRepository;
    private LiveData<List<Keyword>> eventKeywordList;
    private LiveData<List<Keyword>> userKeywordList;

    public void init(KeywordRepository keywordRepository) {
        this.keywordRepository = keywordRepository;
    }

    public LiveData<List<Keyword>> getEventKeywordList() {
        // Only the first call reaches the repository.
        if (eventKeywordList == null) {
            eventKeywordList = keywordRepository.getEventKeywordList();
        }
        return eventKeywordList;
    }

    public LiveData<List<Keyword>> getUserKeywordList(String eventKey, String userKey, List<Keyword> eventKeywordList) {
        // Not cached; each call replaces the field that removeAllObservers uses.
        userKeywordList = keywordRepository.getUserKeywordList(eventKey, userKey, eventKeywordList);
        return userKeywordList;
    }

    public void removeAllObservers(LifecycleOwner owner) {
        if (eventKeywordList != null) eventKeywordList.removeObservers(owner);
        if (userKeywordList != null) userKeywordList.removeObservers(owner);
    }
}
