package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.my.onlinevarsity.Utility.SharedPrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs a registered user in through the launcher and opens the main screen it goes on to. */
final class SignedIn {

    private SignedIn() {
    }

    static MainActivity start() {
        SharedPrefUtils.setInt(RuntimeEnvironment.getApplication(), "user_pref", "IS_USER_REGISTERED", 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.etUsername)).setText("asha.rao");
        ((EditText) splash.findViewById(R.id.etPassword)).setText("learn2024");
        splash.findViewById(R.id.btnLogin).performClick();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** As AppTestSupport.waitFor, letting the clock run so that views are laid out (spinners then report their selection). */
    static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the list shows rows and returns the texts of its rows' first text views. */
    static String rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.append(((TextView) row.findViewById(R.id.e_tv1)).getText()).append('|');
        }
        return texts.toString();
    }

    /** Taps row i of the list. */
    static void tap(Activity activity, int listId, int i) {
        ListView list = activity.findViewById(listId);
        list.getAdapter().getView(i, null, list).performClick();
    }

    static void drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.slider_list);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
