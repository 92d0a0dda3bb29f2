package com.ralronia.aegis.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Helper class for publicly accessible device information.
 */
class DeviceInfo {
    private static final boolean DEBUG = false;

    public static final String manufacturer = sanitize(Build.MANUFACTURER);
    public static final String brand = sanitize(Build.BRAND);
    public static final String model = sanitize(Build.MODEL);
    public static final String device = sanitize(Build.DEVICE);
    public static final String product = sanitize(Build.PRODUCT);

    static String sdkVersion() {
        String value = null;
        try {
            value = "1.0.0-beta3";
        } catch (Exception ex) {
        }
        return truncate(value, 30);
    }

    static String primaryAbi() {
        String value = null;
        try {
            value = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        } catch (Exception ex) {
        }
        return truncate(value, 20);
    }

    static String secondaryAbi() {
        String value = null;
        try {
            value = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    ? Build.SUPPORTED_ABIS[1] : Build.CPU_ABI2;
        } catch (Exception ex) {
        }
        return truncate(value, 20);
    }

    static int apiLevel() {
        return Build.VERSION.SDK_INT;
    }

    static JSONObject screenInfo(Context context) {
        JSONObject jsonInfo = new JSONObject();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                display.getRealSize(screenSize);
            } else {
                display.getSize(screenSize);
            }
            JSONObject screenInfo = new JSONObject();
            screenInfo.put("height", screenSize.y).put("width", screenSize.x);
            jsonInfo.put("screen", screenInfo);
        } catch (Exception ex) {
        }
        return jsonInfo;
    }

    /**
     * Return whether the app is built as a debug version or a release version.
     * Defaults to true if value cannot be obtained.
     *
     * @param context
     * @return true if built as a debug version of the app, returns false if built as a release version.
     */
    static boolean isDebugBuild(Context context) {
        if (context == null) {
            // invalid state
            return true;
        }
        try {
            Class buildConfigClass = Class.forName(context.getPackageName()
                    + ".BuildConfig");
            Field debugField = buildConfigClass.getField("DEBUG");
            return debugField.getBoolean(null);
        } catch (Exception ex) {
        }
        // if value cannot be obtained, default to debug
        return true;
    }

    /**
     * @param context {@link Context}
     * @return true if the app is not debuggable, false if context is null or the app is debuggable
     */
    static boolean isSigned(Context context) {
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Get the name of the package installer.
     *
     * @param context {@link Context}
     * @return the installer app's package name, or "NA" if not available
     */
    static String getInstaller(Context context) {
        try {
            final String packageName = context.getPackageName();
            final String installer = context.getPackageManager()
                    .getInstallerPackageName(packageName);
            return sanitize(installer);
        } catch (Exception ex) {
        }
        // if value cannot be obtained
        return "NA";
    }

    private static String sanitize(String buildInfo) {
        if (buildInfo == null) {
            buildInfo = "NULLSTR";
        } else if (buildInfo.isEmpty()) {
            buildInfo = "EMPTYSTR";
        }
        return buildInfo;
    }

    private static String truncate(String buildInfo, int limit) {
        if (buildInfo == null) {
            return "NULLSTR";
        }
        if (limit <= 0) {
            return "INVALIDINDEX";
        }
        return buildInfo.substring(0, Math.min(buildInfo.length(), limit));
    }

    static String platform() {
        return "ralronia";
    }

    /**
     * Log at error level if enabled
     */
    public static void logError(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    /**
     * Log at info level if enabled
     */
    public static void logInfo(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    /**
     * Log at debug level if enabled
     */
    public static void logDebug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}
