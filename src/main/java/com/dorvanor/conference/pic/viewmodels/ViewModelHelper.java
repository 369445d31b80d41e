package com.dorvanor.conference.pic.viewmodels;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

/**
 * Obtains activity-scoped ViewModel providers.
 */
public class ViewModelHelper {
    /**
     * Returns a {@link ViewModelProvider} for the activity, using the given factory if it is not null.
     *
     * @param activity activity whose ViewModels are provided
     * @param provider either null or a {@link ViewModelProvider.Factory}
     * @return ViewModelProvider
     */
    public static ViewModelProvider getViewModelProvider(FragmentActivity activity, @Nullable ViewModelProvider.Factory provider) {
        // The default factory builds ViewModels through their no-argument constructor, which the
        // classes in this package have.
        return provider != null ? ViewModelProviders.of(activity, provider) : ViewModelProviders.of(activity);
    }
}
