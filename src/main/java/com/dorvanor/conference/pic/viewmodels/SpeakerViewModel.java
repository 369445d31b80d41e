/*
 * Loads the list of speakers from a repository set by init and returns it as LiveData; each call
 * fetches again and replaces the single field that removeObservers uses.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.Speaker;
import com.dorvanor.conference.pic.repositories.SpeakerRepository;

import java.util.List;

public class SpeakerViewModel extends ViewModel {
    private SpeakerRepository speakerRepository;
    private LiveData<List<Speaker>> speakersList;

    public void init(SpeakerRepository speakerRepository) {
        this.speakerRepository = speakerRepository;
    }

    public LiveData<List<Speaker>> getSpeakersList() {
        speakersList = speakerRepository.getListOfSpeakers();
        return speakersList;
    }

    public void removeObservers(LifecycleOwner owner) {
        // Does nothing if getSpeakersList has not run.
        if (speakersList != null) speakersList.removeObservers(owner);
    }
}
