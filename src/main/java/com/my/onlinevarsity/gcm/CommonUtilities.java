/*
 * Wraps a message in a broadcast with action DISPLAY_MESSAGE_ACTION and the text under
 * EXTRA_MESSAGE, for receivers registered for that action.
 */
package com.my.onlinevarsity.gcm;

import android.content.Context;
import android.content.Intent;

/** Hands a pushed message on to the app's screens as a broadcast. */
public final class CommonUtilities {

    public static final String DISPLAY_MESSAGE_ACTION = "com.my.onlinevarsity.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    private CommonUtilities() {
    }

    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
