package com.dorvanor.conference.pic.themed.interfaces;

import com.dorvanor.conference.pic.themed.utils.ThemeUtil;

/**
 * Takes the ThemeUtil to restyle from, unlike UpdateUIElements, which takes none.
 */
public interface Themed {
    /**
     * Used to transition the UI to the current theme.
     * @param themeUtil : ThemeUtil object to be accessed anywhere in the application
     */
    void refreshTheme(ThemeUtil themeUtil);
}
