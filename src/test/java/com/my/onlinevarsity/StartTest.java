/*
 * Tests SplashActivity's login and, for an unregistered user, the sign-up with OTP that follows
 * it. login builds the splash screen, types the credentials and presses login without waiting.
 * signUpSubmitted goes on from the start-for-result the splash records into SignUpActivity and
 * submits the form, and signUpUpToOtp also waits for the OTP dialog. Tests check the "user_pref"
 * values IS_USER_REGISTERED and USER_STATUS and local row 1. app.lastOtp gives the code the server
 * issued, and app.server.handle swaps in replies to force failures.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AppTestSupport.waitFor;
import static com.my.onlinevarsity.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.my.onlinevarsity.Utility.SharedPrefUtils;

import apistub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns right after the click; each caller then waits for the screen to finish or for a
     * dialog.
     */
    private static SplashActivity login(String username, String password) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        type(splash, R.id.etUsername, username);
        type(splash, R.id.etPassword, password);
        splash.findViewById(R.id.btnLogin).performClick();
        return splash;
    }

    /** Signs in the unregistered user and submits the sign-up form, up to the OTP step. */
    private SignUpActivity signUpSubmitted() {
        SplashActivity splash = login("vikram.s", "books4me");
        ShadowActivity shadow = shadowOf(splash);
        // Sign-up starts only after the server replies, so the record is peeked at without
        // consuming it and taken only once present.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent signUp = shadow.getNextStartedActivityForResult().intent;
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
        type(activity, R.id.etMobileNumber, "9876543210");
        type(activity, R.id.etEmail, "vikram@mail.example");
        type(activity, R.id.etDob, "01-06-2001");
        type(activity, R.id.etNickName, "Vik");
        type(activity, R.id.etZipCode, "400001");
        activity.findViewById(R.id.btnSubmit).performClick();
        return activity;
    }

    private SignUpActivity signUpUpToOtp() {
        SignUpActivity activity = signUpSubmitted();
        // Dismissed so that later dialog lookups cannot match this one.
        waitForDialog("An OTP has been sent").dismiss();
        // The verification-code field appears only after the OTP has been sent.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_layout_VerificationCode).getVisibility());
        return activity;
    }

    @Test
    public void firstLaunchKeepsTheDeviceAndShowsTheLoginForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
        // On first launch row 1 already holds a device id and status "0", before any login.
        assertFalse(SignedIn.row1("deviceID").isEmpty());
        assertEquals("0", SignedIn.row1("status"));
    }

    @Test
    public void loginThenSignUpWithOtpThenSignedIn() {
        SignUpActivity signUp = signUpUpToOtp();
        type(signUp, R.id.etVerificationCode, app.lastOtp());
        signUp.findViewById(R.id.btnSubmit).performClick();
        // The success dialog shows the new credentials; its positive button finishes sign-up with
        // RESULT_OK.
        Dialog done = waitForDialog("Username: vikram.s\nPassword: books4me");
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // A completed sign-up sets IS_USER_REGISTERED and USER_STATUS to 1 and stores the e-mail
        // and status "1" in row 1.
        assertEquals(1, SharedPrefUtils.getInt(signUp, "user_pref", "IS_USER_REGISTERED", 0));
        assertEquals("vikram@mail.example", SignedIn.row1("email"));
        assertEquals("1", SignedIn.row1("status"));
        assertEquals(1, SharedPrefUtils.getInt(signUp, "user_pref", "USER_STATUS", 0));

        // the next start goes straight on: signed in and registered
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aRegisteredUserGoesStraightOn() {
        // With IS_USER_REGISTERED already 1, login goes straight to MainActivity instead of
        // sign-up.
        SharedPrefUtils.setInt(RuntimeEnvironment.getApplication(),
                "user_pref", "IS_USER_REGISTERED", 1);
        SplashActivity splash = login("asha.rao", "learn2024");
        waitFor(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", SignedIn.row1("home_index"));
        // A registered user's login sets USER_STATUS to 2, while a completed sign-up sets it to 1.
        assertEquals(2, SharedPrefUtils.getInt(splash, "user_pref", "USER_STATUS", 0));
        assertNotNull(SignedIn.row1("user_token"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        SplashActivity splash = login("asha.rao", "wrong");
        // The server's own message is shown; the local status stays "0" and the form stays
        // visible.
        waitForDialog("Invalid username or password.");
        assertEquals("0", SignedIn.row1("status"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void anEmptyOrWrongOtpIsRefused() {
        SignUpActivity signUp = signUpUpToOtp();
        // An empty code is refused on the device before any request.
        signUp.findViewById(R.id.btnSubmit).performClick();
        waitForDialog("Please enter OTP").dismiss();

        // Picks a code that cannot equal the issued one: "000000", unless the OTP is "000000", in
        // which case "111111".
        String wrong = app.lastOtp().equals("000000") ? "111111" : "000000";
        type(signUp, R.id.etVerificationCode, wrong);
        signUp.findViewById(R.id.btnSubmit).performClick();
        waitForDialog("The OTP you entered is wrong.");
        assertFalse(signUp.isFinishing());
        assertEquals(0, SharedPrefUtils.getInt(signUp, "user_pref", "IS_USER_REGISTERED", 0));
    }

    @Test
    public void repliesThatAreNotJsonAreShownAsFailures() {
        SignUpActivity signUp = signUpUpToOtp();
        type(signUp, R.id.etVerificationCode, app.lastOtp());
        // Both an empty body and an HTML error page must end in the same failure dialog; the
        // handler is replaced on each pass.
        for (String reply : new String[] {"", "<html>502 Bad Gateway</html>"}) {
            app.server.handle("/varify_otp.php", request -> ApiServer.Reply.text(reply));
            signUp.findViewById(R.id.btnSubmit).performClick();
            waitForDialog("Failed to verify OTP").dismiss();
        }
        assertFalse(signUp.isFinishing());
        // A fresh login and sign-up run against a register_user.php that answers with HTML, and
        // the registration fails. The check below reads the app-wide preference through the
        // earlier screen.
        app.server.handle("/register_user.php", request -> ApiServer.Reply.text("<html>502 Bad Gateway</html>"));
        signUpSubmitted();
        waitForDialog("Failed to register");
        assertEquals(0, SharedPrefUtils.getInt(signUp, "user_pref", "IS_USER_REGISTERED", 0));
    }
}
