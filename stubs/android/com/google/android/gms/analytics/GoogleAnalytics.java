/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose usable builds are not served:
 * only the members the app calls. Trackers keep their hits in memory and log them; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
