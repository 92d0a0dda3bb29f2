/*
 * Stores one int, the picker cache location index, in the private "app_prefs" SharedPreferences
 * file; PickerUtils reads it back and maps it to the picker's value.
 */
package com.kbeanie.multipicker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String PREFS_FILE = "app_prefs";
    private static final String KEY_CACHE_LOCATION = "key_cache_location";

    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public void setCacheLocation(int cacheLocation) {
        prefs.edit().putInt(KEY_CACHE_LOCATION, cacheLocation).apply();
    }

    public int getCacheLocation() {
        // Returns 0 when nothing has been saved yet.
        return prefs.getInt(KEY_CACHE_LOCATION, 0);
    }

}
