/*
 * Turns the index kept by AppPreferences into the cache location number that the file picker is
 * given.
 */
package com.kbeanie.multipicker.utils;

import android.content.Context;

import com.kbeanie.multipicker.prefs.AppPreferences;

public class PickerUtils {

    // Maps the saved preference index to the picker's cache location value
    public static int getSavedCacheLocation(Context context) {
        int saved = new AppPreferences(context).getCacheLocation();
        switch (saved) {
            case 0:
                return 200;
            case 1:
                return 100;
            case 2:
                return 300;
            case 3:
                return 400;
        }

        // Index 0 and any index outside 0 to 3 both end up as 200.
        return 200;
    }
}
