package com.my.onlinevarsity.Utility;

import android.util.Log;

import com.my.onlinevarsity.BuildConfig;

/**
 * The app's logger: android.util.Log, quiet for debug and info lines in release builds.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG || Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
