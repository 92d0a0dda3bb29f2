package com.my.onlinevarsity.Utility;

import android.util.Patterns;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

public final class Utils {

    private Utils() {
    }

    /** Shows the screen's title on its toolbar. */
    public static void setToolbarTextAndIcon(ActionBar actionBar, Toolbar toolbar, String title) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        } else {
            toolbar.setTitle(title);
        }
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
