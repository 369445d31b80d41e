/*
 * Supplies sponsors, typed as EventPartners like exhibitors, as LiveData from a repository set by
 * init. getSponsorsList queries on every call and keeps only the newest LiveData, which
 * removeObservers detaches the owner from.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.EventPartners;
import com.dorvanor.conference.pic.repositories.SponsorRepository;

import java.util.List;

public class SponsorViewModel extends ViewModel {
    private SponsorRepository sponsorRepository;
    private LiveData<List<EventPartners>> eventPartnersList;

    public void init(SponsorRepository sponsorRepository) {
        this.sponsorRepository = sponsorRepository;
    }

    public LiveData<List<EventPartners>> getSponsorsList() {
        eventPartnersList = sponsorRepository.getSponsorsList();
        return eventPartnersList;
    }

    public void removeObservers(LifecycleOwner owner) {
        // Skipped when no list has been requested yet.
        if (eventPartnersList != null) eventPartnersList.removeObservers(owner);
    }
}
