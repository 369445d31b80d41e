package com.dorvanor.conference.pic.themed.utils;

import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.pic.themed.interfaces.Themed;

/**
 * Walks view hierarchies to restyle the views that follow the event theme.
 */
public class ViewUtil {

    /**
     * Calls {@link Themed#refreshTheme(ThemeUtil)} on the root and on every view below it that
     * implements {@link Themed}.
     */
    public static void refreshAllChildren(View root, ThemeUtil themeUtil) {
        if (root instanceof Themed) {
            ((Themed) root).refreshTheme(themeUtil);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshAllChildren(group.getChildAt(i), themeUtil);
            }
        }
    }
}
