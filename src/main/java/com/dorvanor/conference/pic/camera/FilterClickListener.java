/*
 * Callback through which a filter list reports the tapped item's position.
 */
package com.dorvanor.conference.pic.camera;

public interface FilterClickListener {
    void clicked(int position);
}
