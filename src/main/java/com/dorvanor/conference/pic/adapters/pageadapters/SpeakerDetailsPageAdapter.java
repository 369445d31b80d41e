/*
 * Adds nothing to SessionDetailsPageAdapter. Pages keep their titles and insertion order and are
 * found again by tag.
 */
package com.dorvanor.conference.pic.adapters.pageadapters;

import android.support.v4.app.FragmentManager;

/**
 * Titled pages, as in {@link SessionDetailsPageAdapter}.
 */
public class SpeakerDetailsPageAdapter extends SessionDetailsPageAdapter {

    public SpeakerDetailsPageAdapter(FragmentManager fm) {
        super(fm);
    }
}
