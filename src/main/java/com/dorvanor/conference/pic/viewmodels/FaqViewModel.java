/*
 * Wraps a repository's FAQ list in a ViewModel: init supplies the repository, getFaqList fetches a
 * new LiveData on each call, and removeObservers detaches an owner from the one fetched last.
 */
package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.dorvanor.conference.pic.models.Faq;
import com.dorvanor.conference.pic.repositories.FaqRepository;

import java.util.List;

public class FaqViewModel extends ViewModel {
    private LiveData<List<Faq>> faqLiveData;
    private FaqRepository faqRepository;

    public void init(FaqRepository faqRepository) {
        this.faqRepository = faqRepository;
    }

    public LiveData<List<Faq>> getFaqList() {
        faqLiveData = faqRepository.getFaqList();
        return faqLiveData;
    }

    public void removeObservers(LifecycleOwner owner) {
        // Skipped while getFaqList has not yet run.
        if (faqLiveData != null) faqLiveData.removeObservers(owner);
    }
}
