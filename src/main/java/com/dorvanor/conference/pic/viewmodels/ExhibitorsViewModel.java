/*
 * Supplies the list of exhibitors, typed as EventPartners, as LiveData from a repository set by
 * init, and lets an owner's observers be removed from it.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.repositories.ExhibitorsRepository;

import java.util.List;

public class ExhibitorsViewModel extends ViewModel {
    private LiveData<List<EventPartners>> exhibitorsLiveData;
    private ExhibitorsRepository exhibitorsRepository;

    public void init(ExhibitorsRepository exhibitorsRepository) {
        this.exhibitorsRepository = exhibitorsRepository;
    }

    public LiveData<List<EventPartners>> getExhibitorsList(Boolean isRead) {
        // No caching: each call queries the repository with isRead and replaces the field, so
        // removeObservers covers only the latest result.
        exhibitorsLiveData = exhibitorsRepository.getExhibitorsList(isRead);
        return exhibitorsLiveData;
    }

    public void removeObservers(LifecycleOwner owner) {
        if (exhibitorsLiveData != null) exhibitorsLiveData.removeObservers(owner);
    }
}
