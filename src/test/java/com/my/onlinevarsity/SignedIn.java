package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** For the main screen's tests: signs in through the launcher, drives the drawer and reads lists. */
final class SignedIn {

    private SignedIn() {
    }

    /** Signs the registered user asha.rao in through the launcher; returns the intent it goes on with. */
    static Intent signIn() {
        SharedPrefUtils.setInt(RuntimeEnvironment.getApplication(), "user_pref", "IS_USER_REGISTERED", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.etUsername)).setText("asha.rao");
        ((EditText) splash.findViewById(R.id.etPassword)).setText("learn2024");
        splash.findViewById(R.id.btnLogin).performClick();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        shadowOf(splash).getNextStartedActivityForResult(); // the same start, as the activity recorded it
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() {
        return open(signIn()).get();
    }

    /** As AppTestSupport.waitFor, letting the clock run so that views are laid out (spinners then report their selection). */
    static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    static void drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.slider_list);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the list shows count rows and returns the texts of their text view textId, joined by "|". */
    static String rows(Activity activity, int listId, int count, int textId) {
        ListView list = activity.findViewById(listId);
        BooleanSupplier shown = () -> list.getAdapter() != null && list.getAdapter().getCount() == count;
        settle(shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle(shown);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.append(i == 0 ? "" : "|").append(((TextView) row.findViewById(textId)).getText());
        }
        return texts.toString();
    }

    static String rows(Activity activity, int listId, int count) {
        return rows(activity, listId, count, R.id.e_tv1);
    }

    /** Taps row i of the list and returns the activity the tap started. */
    static Intent tap(Activity activity, int listId, int i) {
        ListView list = activity.findViewById(listId);
        list.getAdapter().getView(i, null, list).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens My Profile's Profile tab, taps "Change photo" and returns the screen the tap starts. */
    static ShadowActivity.IntentForResult changePhoto(MainActivity main) {
        drawer(main, 6);
        TabHost tabs = (TabHost) main.findViewById(R.id.frame_container).getRootView().findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        settle(() -> main.findViewById(R.id.tvName) != null);
        main.findViewById(R.id.btnChangePhoto).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static String row1(String column) {
        DBAdapter dba = new DBAdapter(RuntimeEnvironment.getApplication());
        dba.open();
        Cursor c = dba.selectByID(1);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        dba.close();
        return value;
    }

    /** Waits for a shown dialog with the text (there may be others, such as the Adobe prompt) and returns it. */
    static Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        settle(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(android.R.id.message);
                if (d.isShowing() && message != null && message.getText().toString().contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
