package com.dorvanor.conference.pic.themed;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.pic.themed.utils.ThemeUtil;
import com.dorvanor.conference.pic.themed.utils.ViewUtil;

/**
 * Base holder for list items that reapplies the current theme each time it is bound.
 */
public abstract class ThemedViewHolder extends RecyclerView.ViewHolder implements UpdateUIElements {

    @SuppressWarnings("unused")
    private static final String TAG = "ThemedViewHolder";
    private ThemeUtil mThemeUtil;
    private ViewGroup mRootView;

    public ThemedViewHolder (View itemView, ThemeUtil themeUtil) {
        super(itemView);
        // The cast fails for a non-ViewGroup itemView; it is rethrown with a message naming the
        // requirement.
        try {
            mRootView = (ViewGroup) itemView;
        } catch (ClassCastException e) {
            throw new RuntimeException("Child extending " + ThemedViewHolder.class.getSimpleName() +
                    " should use a ViewGroup as its root view");
        }
        mThemeUtil = themeUtil;
    }

    /**
     * Should be overridden by the child ViewHolder classes
     * in order to allow binding List Items with data keeping in mind
     * the currently applied theme
     * @param holderItem depends on the child class
     */
    @CallSuper
    protected <T> void bindViewHolderItem(T holderItem) {
        // Holders are reused for other items, so each bind reapplies the current theme.
        updateUIElements();
    }

    @Override
    public void updateUIElements() {
        ViewUtil.refreshAllChildren(mRootView, mThemeUtil);
    }
}
