/*
 * Turns the index kept by AppPreferences into the cache location number that the file picker is
 * given.
 */
package com.kbeanie.multipicker.utils;

import android.content.Context;

import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.prefs.AppPreferences;

public class PickerUtils {

    // Maps the saved preference index to the picker's cache location value
    public static int getSavedCacheLocation(Context context) {
        int saved = new AppPreferences(context).getCacheLocation();
        switch (saved) {
            case 0:
                return CacheLocation.EXTERNAL_STORAGE_APP_DIR;
            case 1:
                return CacheLocation.EXTERNAL_STORAGE_PUBLIC_DIR;
            case 2:
                return CacheLocation.EXTERNAL_CACHE_DIR;
            case 3:
                return CacheLocation.INTERNAL_APP_DIR;
        }

        // Index 0 and any index outside 0 to 3 both end up as EXTERNAL_STORAGE_APP_DIR.
        return CacheLocation.EXTERNAL_STORAGE_APP_DIR;
    }
}
