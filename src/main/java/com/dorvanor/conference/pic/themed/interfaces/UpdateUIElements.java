package com.dorvanor.conference.pic.themed.interfaces;

/**
 * Implemented by components that refresh their UI elements with the current theme.
 * ThemedActivity, ThemedFragment and ThemedViewHolder implement this.
 */
public interface UpdateUIElements {

    /**
     * Called on every resume or bind, so implementations may run repeatedly.
     */
    void updateUIElements();
}
