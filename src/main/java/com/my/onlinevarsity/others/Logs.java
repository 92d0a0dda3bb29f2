package com.my.onlinevarsity.others;

import com.my.onlinevarsity.Utility.AppLog;

/** The adapters' and fragments' name for the app's logger. */
public final class Logs {

    private Logs() {
    }

    public static void v(String tag, String msg) {
        AppLog.d(tag, msg);
    }
}
