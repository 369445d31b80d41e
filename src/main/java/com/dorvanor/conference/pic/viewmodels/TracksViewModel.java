/*
 * Holds a track list as LiveData from a repository that init must supply before getTrackList runs;
 * every call fetches again, and removeObservers reaches only the latest result.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.Track;
import com.dorvanor.conference.pic.repositories.TracksRepository;

import java.util.List;

public class TracksViewModel extends ViewModel {
    private TracksRepository tracksRepository;
    private LiveData<List<Track>> trackList;

    public void init(TracksRepository tracksRepository) {
        this.tracksRepository = tracksRepository;
    }

    public LiveData<List<Track>> getTrackList() {
        trackList = tracksRepository.getTrackList();
        return trackList;
    }

    public void removeObservers(LifecycleOwner owner) {
        // Does nothing for an owner that never requested tracks.
        if (trackList != null) trackList.removeObservers(owner);
    }
}
