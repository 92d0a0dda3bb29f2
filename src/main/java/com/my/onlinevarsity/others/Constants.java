package com.my.onlinevarsity.others;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.my.onlinevarsity.Onlinevarsity;
import com.my.onlinevarsity.database.DBAdapter;

public final class Constants {

    private Constants() {
    }

    /** Sends an analytics event for a user action. */
    public static void GA_Trackin(Context context, String category, String action, String label) {
        Onlinevarsity app = (Onlinevarsity) context.getApplicationContext();
        app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }

    /** Keeps the drawer position MainActivity opens at start (userInfo row 1, home_index). */
    public static void setHome(Context context, int position) {
        DBAdapter dba = new DBAdapter(context);
        dba.open();
        dba.updateHomeIndex(1, String.valueOf(position));
        dba.close();
    }
}
