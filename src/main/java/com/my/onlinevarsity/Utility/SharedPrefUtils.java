package com.my.onlinevarsity.Utility;

import android.content.Context;

/**
 * Reads and writes single values in a named, private SharedPreferences file.
 */
public final class SharedPrefUtils {

    private SharedPrefUtils() {
    }

    public static void setInt(Context context, String prefsFile, String key, int value) {
        context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String prefsFile, String key, int defValue) {
        return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void setBool(Context context, String prefsFile, String key, boolean value) {
        context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBool(Context context, String prefsFile, String key, boolean defValue) {
        return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
