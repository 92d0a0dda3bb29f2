/*
 * Drives the My Profile screen of MainActivity after SignedIn.start has signed asha.rao in through
 * the launcher. Drawer position 6 opens the screen, and account fills all four Account-tab fields
 * and presses update. Each test then checks the dialog, the server's users[0] object and local
 * userInfo row 1.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.SignedIn.dialog;
import static com.my.onlinevarsity.SignedIn.drawer;
import static com.my.onlinevarsity.SignedIn.row1;
import static com.my.onlinevarsity.SignedIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** My Profile: the Account tab changes the e-mail and password, the Profile tab shows the details and the photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    /**
     * Parameters in field order: new e-mail, old password, then the new password twice; every call
     * rewrites all four fields, so no input carries over from an earlier call.
     */
    private static void account(MainActivity main, String email, String old, String pass1, String pass2) {
        ((EditText) main.findViewById(R.id.etEmail)).setText(email);
        ((EditText) main.findViewById(R.id.etPass)).setText(old);
        ((EditText) main.findViewById(R.id.etPass1)).setText(pass1);
        ((EditText) main.findViewById(R.id.etPass2)).setText(pass2);
        main.findViewById(R.id.btnUpdate1).performClick();
    }

    @Test
    public void theAccountTabChangesEmailAndPasswordAgainAndAgain() {
        MainActivity main = SignedIn.start();
        assertFalse(row1("password").contains("learn2024")); // the device keeps the password as its digest only
        drawer(main, 6);
        assertEquals("asha.rao@mail.example", text(main, R.id.etEmail));
        account(main, "asha@mail.example", "learn2024", "study2025", "study2025");
        dialog("Details updated successfully!").dismiss();
        // user is the live JsonObject inside the server data, so the second update is later read
        // through the same reference.
        JsonObject user = app.server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("asha@mail.example", user.get("email").getAsString());
        assertEquals("study2025", user.get("password").getAsString());
        assertEquals("asha@mail.example", row1("email"));

        drawer(main, 0);
        drawer(main, 6); // the tab is built anew: the new password is the old one now
        account(main, "asha@mail.example", "study2025", "exam2026", "exam2026");
        dialog("Details updated successfully!");
        assertEquals("exam2026", user.get("password").getAsString());
    }

    @Test
    public void theAccountTabRefusesAnInvalidEmailAndUnequalPasswords() {
        MainActivity main = SignedIn.start();
        drawer(main, 6);
        // The refusals are checked one at a time: a malformed e-mail first, then new passwords
        // that differ, then a wrong old password; each dialog is dismissed before the next
        // attempt.
        account(main, "asha.mail.example", "learn2024", "study2025", "study2025");
        dialog("Invalid Email ID!").dismiss();
        account(main, "asha@mail.example", "learn2024", "study2025", "study2026");
        dialog("Password not matched").dismiss();
        account(main, "asha@mail.example", "wrong", "study2025", "study2025");
        dialog("Incorrect or invalid old password!");
        // None of the refused attempts changed the server's stored password.
        assertEquals("learn2024", app.server.data().getAsJsonArray("users").get(0).getAsJsonObject()
                .get("password").getAsString());
    }

    @Test
    public void theProfileTabShowsTheDetailsAndChangesThePhoto() {
        MainActivity main = SignedIn.start();
        ShadowActivity.IntentForResult change = SignedIn.changePhoto(main);
        assertEquals("Asha Rao", text(main, R.id.tvName));
        assertEquals("9812345678", text(main, R.id.tvMobile));
        assertEquals(ChangePhotoActivity.class.getName(), change.intent.getComponent().getClassName());
        // ChangePhotoActivity is started for a result with PROFILE_CHANGED as the request code.
        assertEquals(MainActivity.PROFILE_CHANGED, change.requestCode);
        drawer(main, 0); // leaving the profile detaches its tabs
        assertEquals("eBooks", text(main, R.id.toolbar_title));
    }
}
