/*
 * Robolectric tests for MainActivity signed in: the drawer header and start screen, surviving
 * recreation, opening a screen left pending in DBAdapter, the user-status check against
 * SharedPrefUtils and the server, FAQ download through FileProvider, Settings, Logout and the Back
 * confirmation. Each test starts from SignedIn.start or from SignIn's Intent opened after changing
 * stored state or app.server data, so the change is in place before MainActivity is created. The
 * SignedIn helpers drawer, rows, text, dialog, row1 and settle pick drawer entries, wait for rows
 * or conditions, and read views, dialogs and stored login columns.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.SignedIn.dialog;
import static com.my.onlinevarsity.SignedIn.drawer;
import static com.my.onlinevarsity.SignedIn.row1;
import static com.my.onlinevarsity.SignedIn.rows;
import static com.my.onlinevarsity.SignedIn.settle;
import static com.my.onlinevarsity.SignedIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import androidx.core.content.FileProvider;

import apistub.ApiServer;
import apistub.ContentApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The main screen: start signed in, the activation check, FAQ, Settings, Logout and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Applied around each test; its server and serverLog let tests change replies and inspect the
     * requests made.
     */
    @Rule
    public AppTestSupport app = new AppTestSupport();

    @Test
    public void signedInTheDrawerShowsTheUserAndOpensTheStartScreen() {
        MainActivity main = SignedIn.start();
        assertEquals("Asha Rao", text(main, R.id.mTvName));
        assertEquals("asha.rao@mail.example", text(main, R.id.mTvEmail));
        assertEquals("eBooks", text(main, R.id.toolbar_title));
        rows(main, R.id.ebooks_list, 10);
        ListView drawer = main.findViewById(R.id.slider_list);
        // Ten drawer entries; only entry 0, eBooks, is activated because it is the screen shown at
        // start.
        assertEquals(10, drawer.getAdapter().getCount());
        assertTrue(drawer.getAdapter().getView(0, null, drawer).isActivated());
        assertFalse(drawer.getAdapter().getView(1, null, drawer).isActivated());
    }

    @Test
    public void eachListScreenSurvivesTheActivityBeingRecreated() {
        ActivityController<MainActivity> controller = SignedIn.open(SignedIn.signIn());
        // Each triple is a drawer position, the list view id it shows, and the row count expected
        // there.
        int[][] screens = {{1, R.id.videos_list, 4}, {2, R.id.events_list, 2}, {4, R.id.videos_list, 2}, {5, R.id.videos_list, 2}};
        for (int[] screen : screens) {
            drawer(controller.get(), screen[0]);
            rows(controller.get(), screen[1], screen[2]);
            controller.recreate(); // as after a rotation: the shown screen is made anew, then the start screen replaces it
            // After recreation, controller.get() returns the new activity, so each pass reads it
            // again instead of holding the old one.
            rows(controller.get(), R.id.ebooks_list, 10);
        }
    }

    @Test
    public void aNotificationOpensItsScreen() {
        Intent signedIn = SignedIn.signIn();
        DBAdapter dba = new DBAdapter(RuntimeEnvironment.getApplication());
        dba.open();
        dba.insert8("1", "2"); // as FcmService leaves an "Event" message
        dba.close();
        // Status "2" makes MainActivity open Events instead of the default eBooks start screen.
        MainActivity main = SignedIn.open(signedIn).get();
        assertEquals("Events", text(main, R.id.toolbar_title));
        rows(main, R.id.events_list, 2);
    }

    @Test
    public void aUserNotActivatedIsLoggedOut() {
        Intent signedIn = SignedIn.signIn();
        // USER_STATUS 0 in the "user_pref" preferences makes MainActivity report the user as not
        // activated at start.
        SharedPrefUtils.setInt(RuntimeEnvironment.getApplication(), "user_pref", "USER_STATUS", 0);
        MainActivity main = SignedIn.open(signedIn).get();
        AlertDialog notActivated = (AlertDialog) dialog("You are not activated.");
        // The stored login status is already cleared to "0" before the user answers the dialog.
        assertEquals("0", row1("status"));
        notActivated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main::isFinishing);
    }

    @Test
    public void aPendingUserIsAskedForAtTheServerAndItsAnswerActedOn() {
        Intent signedIn = SignedIn.signIn();
        // USER_STATUS 1 triggers a query to /student_status.php, and the server is set to answer
        // 0. The read below defaults to 1, so a result of 0 proves the answer was written back.
        SharedPrefUtils.setInt(RuntimeEnvironment.getApplication(), "user_pref", "USER_STATUS", 1);
        app.server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("user_status", 0);
        SignedIn.open(signedIn);
        dialog("You are not activated.");
        assertTrue(app.serverLog.toString(StandardCharsets.UTF_8).contains("POST /student_status.php"));
        assertEquals(0, SharedPrefUtils.getInt(RuntimeEnvironment.getApplication(), "user_pref", "USER_STATUS", 1));
    }

    /** Taps FAQ and returns the PDF viewer it starts; FileProvider's roots are read afresh for this test's folders. */
    private static Intent faq(MainActivity main) throws Exception {
        // sCache is FileProvider's private static map, so it is read with a null instance after
        // setAccessible; clearing it in place drops any roots cached in an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        drawer(main, 7);
        // The viewer starts only after the download finishes, so settle polls with peek, which
        // leaves the Intent queued for getNextStartedActivity.
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void faqDownloadsThePdfAndOpensItThroughTheFileProvider() throws Exception {
        MainActivity main = SignedIn.start();
        Intent view = faq(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri pdf = view.getData();
        assertEquals("com.my.onlinevarsity.fileProvider", pdf.getAuthority());
        // The file is looked up by the URI's last segment, and mapping it back through
        // getUriForFile must give the same URI.
        File file = new File(main.getExternalFilesDir(null), pdf.getLastPathSegment());
        assertEquals(pdf, FileProvider.getUriForFile(main, "com.my.onlinevarsity.fileProvider", file));
        // ISO-8859-1 maps every byte to one character, so the check on the PDF header cannot fail
        // on undecodable bytes.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    public void aFailedFaqDownloadLeavesNoFileAndTheNextTapDownloadsIt() throws Exception {
        // Every path under /sites/default/files/ answers 503 with an empty body, so the FAQ
        // download fails.
        app.server.handle("/sites/default/files/", request -> new ApiServer.Reply(503, "text/plain", new byte[0]));
        MainActivity main = SignedIn.start();
        drawer(main, 7);
        dialog("java.io.IOException").dismiss();
        // A failed download must not leave a partial file under the name the next tap would reuse.
        assertFalse(new File(main.getExternalFilesDir(null), "FAQ-ver 2.1.pdf").exists());
        // As in the list tests, this construction must restore the file handler for the next tap
        // to succeed.
        new ContentApi(app.server);
        assertEquals("application/pdf", faq(main).getType());
    }

    @Test
    public void settingsChangeTheStartScreenAndRestartTheMainScreen() {
        MainActivity main = SignedIn.start();
        drawer(main, 8);
        Spinner start = main.findViewById(R.id.spinner1);
        assertEquals("eBooks", start.getSelectedItem());
        // Position 2 is Events; the choice is stored on selection, which settle waits for before
        // the change button is tapped.
        start.setSelection(2);
        settle(() -> "2".equals(row1("home_index")));
        // trChange starts a new MainActivity and finishes this one so the new start screen takes
        // effect.
        main.findViewById(R.id.trChange).performClick();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        MainActivity again = SignedIn.open(restart).get(); // the restart comes back to Settings
        assertEquals("Settings", text(again, R.id.toolbar_title));
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToTheLoginForm() {
        MainActivity main = SignedIn.start();
        // Drawer position 9 logs out: the stored status becomes "0", the token becomes empty, and
        // SplashActivity is started.
        drawer(main, 9);
        assertEquals("0", row1("status"));
        assertEquals("", row1("user_token"));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, login).setup().get();
        // With the login cleared, Splash shows its login form instead of going on to the main
        // screen.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void backAsksAndYesLogsTheAnalyticsAndCloses() {
        MainActivity main = SignedIn.start();
        // Back shows a confirmation dialog; the positive button then finishes the activity.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) dialog("Are you sure you want to exit?");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main::isFinishing);
        // The analytics log must contain a hit naming MainActivity, written before or as the
        // screen closes.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("&cd=MainActivity")));
    }
}
