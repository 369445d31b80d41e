package com.dorvanor.conference.pic.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager that never scrolls vertically. Used for the answer lists nested
 * inside a poll row or poll page, so drags go to the enclosing list or pager instead.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
