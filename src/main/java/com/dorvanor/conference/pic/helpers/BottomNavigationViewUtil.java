/*
 * Turns off the shifting animation of a support-library bottom navigation bar by setting the
 * private mShiftingMode field on its menu view through reflection, then updating every item. A
 * missing field or a denied write is logged, and the method returns without throwing.
 */
package com.dorvanor.conference.pic.helpers;

import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;

import java.lang.reflect.Field;

public class BottomNavigationViewUtil {

    private static final String TAG = "BottomNavigationViewUtil";

    public static void disableShiftMode(@NonNull BottomNavigationView view) {
        // The first child of the view must be the menu view; any other child type throws
        // ClassCastException here, outside the try block.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);

        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);

            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);

                itemView.setShifting(false);
                // Sets each item's checked state again from its menu data, so every item shows the
                // non-shifting mode with its current selection.
                itemView.setChecked(itemView.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to change value of shift mode", e);
        }
    }
}
