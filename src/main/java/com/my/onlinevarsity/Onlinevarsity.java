package com.my.onlinevarsity;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Onlinevarsity extends Application {

    private static Onlinevarsity appInstance;

    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        Fresco.initialize(this);
        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static Onlinevarsity getAppInstance() {
        return appInstance;
    }

    public FirebaseAnalytics getAppFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }

    /** Names the signed-in user in the crash and analytics reports. */
    public void fabricLogUser(String uid, String name, String email) {
        firebaseAnalytics.setUserId(uid);
        firebaseAnalytics.setUserProperty("user_name", name);
        firebaseAnalytics.setUserProperty("user_email", email);
    }
}
