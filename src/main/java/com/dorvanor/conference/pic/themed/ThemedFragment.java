package com.dorvanor.conference.pic.themed;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.dorvanor.conference.pic.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;
import com.dorvanor.conference.pic.themed.utils.ViewUtil;

/**
 * Base Fragment that refreshes its UI elements with the current theme
 * whenever it is resumed, and tints the toolbar menu,
 * thus reducing the amount of boilerplate code
 *
 */

public abstract class ThemedFragment extends Fragment implements UpdateUIElements {

    private static final String TAG = "ThemedFragment";
    protected ThemeUtil mThemeUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() returns the host here because the fragment is already attached in
        // onCreate.
        mThemeUtil = ThemeUtil.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a theme changed while paused is applied on return.
        updateUIElements();
    }

    /**
     * Uses {@link ThemeUtil} to tint the menu items of this {@link Fragment}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Android calls this only for fragments that requested an options menu with
        // setHasOptionsMenu(true).
        ThemeUtil.tintFragmentToolbarMenu(mThemeUtil, menu);
    }

    /**
     * Uses {@link ViewUtil} to refresh all the views in the view hierarchy of this Fragment.
     */
    @CallSuper // this method is meant to be overridden to refresh additional elements, so it must be called
    @Override
    public void updateUIElements() {
        Log.d(TAG, "In updateUIElements()");
        // getView() is null when onCreateView returned no view, so there is nothing to refresh.
        if (getView() != null) {
            ViewUtil.refreshAllChildren(getView(), mThemeUtil);
        }
    }

}
