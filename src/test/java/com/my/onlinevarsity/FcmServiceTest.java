/*
 * Robolectric tests feed FcmService hand-built RemoteMessages and new tokens, then check the
 * notifications it posts, the broadcast it sends, and the pending-screen value it stores in the
 * "status" column of DBAdapter row 1. setUp seeds that row with "-1" before building the service,
 * and the tests compare every later value against it. push always sets the "message" key and sets
 * "nmessage" only when one is given. pendingScreen reads the row back, and tapOf recovers the
 * Intent a notification's tap would send. Across the tests, "0" leads to eBooks, "1" follows a
 * video message and "2" leads to Events, so the value names the screen MainActivity should open.
 */
package com.my.onlinevarsity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.fcm.FcmService;
import com.my.onlinevarsity.gcm.CommonUtilities;
import com.my.onlinevarsity.others.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    @Rule
    public AppTestSupport server = new AppTestSupport();

    private Application app;
    private FcmService service;
    private NotificationManager manager;
    /**
     * Robolectric shadow of the manager that records each posted notification, so tests can read
     * them back by index.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DBAdapter dba = new DBAdapter(app);
        dba.open();
        // Seeds the row that selectByID8(1) reads; tests treat "-1" as the state where no screen
        // is pending.
        dba.insert8("1", "-1");
        dba.close();
        // Built and created through Robolectric so the service's onCreate has run before any
        // message is delivered.
        service = Robolectric.buildService(FcmService.class).create().get();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    private void push(String message, String nmessage) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.example").addData("message", message);
        // A null nmessage leaves the key absent rather than empty, so the service sees a message
        // with no second text.
        if (nmessage != null) {
            builder.addData("nmessage", nmessage);
        }
        service.onMessageReceived(builder.build());
    }

    private String pendingScreen() {
        DBAdapter dba = new DBAdapter(app);
        dba.open();
        Cursor c = dba.selectByID8(1);
        // Relies on the row seeded in setUp; each test reads only that single row.
        c.moveToFirst();
        String status = c.getString(c.getColumnIndex("status"));
        c.close();
        dba.close();
        return status;
    }

    private static Intent tapOf(Notification notification) {
        // getSavedIntent returns the Intent the PendingIntent was made from, so target class and
        // extras can be checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aNewTokenIsKeptForTheLogin() {
        service.onNewToken("token-42");
        // The service hands the token to SplashActivity's static field, where the login step can
        // read it.
        assertEquals("token-42", SplashActivity.fcmTokenId);
    }

    @Test
    public void anEbookMessagePostsANotificationThatOpensTheApp() {
        push("3 new eBook(s) added", null);
        // An eBook message marks the eBooks screen ("0") as pending, replacing the seeded "-1".
        assertEquals("0", pendingScreen());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("3 new eBook(s) added", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id carried by the notification must already be registered with the manager.
        assertTrue(manager.getNotificationChannel(notification.getChannelId()) != null);
        assertEquals(SplashActivity.class.getName(), tapOf(notification).getComponent().getClassName());
        // Besides the notification, the same text goes out as a broadcast under EXTRA_MESSAGE.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, broadcast.getAction());
        assertEquals("3 new eBook(s) added", broadcast.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }

    @Test
    public void tappingAnEbookNotificationOpensTheEbooksRefreshed() {
        SignedIn.signIn();
        // Home is set to Events (2), so the eBooks title below shows that the pending screen wins
        // over the saved start screen.
        Constants.setHome(app, 2); // the user starts on Events
        push("3 new eBook(s) added", null);
        Intent tap = tapOf(notifications.getAllNotifications().get(0));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Splash starts MainActivity; that queued Intent is opened signed in, as a tap on the
        // notification would do.
        MainActivity main = SignedIn.open(shadowOf(splash).getNextStartedActivity()).get();
        assertEquals("eBooks", SignedIn.text(main, R.id.toolbar_title));
        SignedIn.rows(main, R.id.ebooks_list, 10);
        // Once the pending screen has been shown, the value returns to "-1", so a later launch
        // uses the normal start screen.
        assertEquals("-1", pendingScreen());
    }

    private String tapShows() {
        // Opens NotificationActivity from the first notification's tap Intent and returns the text
        // it displays.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                tapOf(notifications.getAllNotifications().get(0))).setup().get();
        return ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void eachNotificationMessageShowsItsOwnTextInNotificationActivity() {
        // A "Notification" message posts a fixed notification text; the nmessage body reaches the
        // user only through the tap Intent.
        push("Notification", "Room 4B is closed for repairs.");
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("You got a new notification.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Room 4B is closed for repairs.", tapShows());
        push("Notification", "Mock test moved to Thursday 10 am.");
        // tapShows again reads the first listed notification, so this passes only when that
        // notification's Intent now carries the second text and not the first.
        assertEquals("Mock test moved to Thursday 10 am.", tapShows());
    }

    @Test
    public void gcmClearsThePendingScreenAndOtherTextPostsNothing() {
        push("New Video uploaded", null);
        assertEquals("1", pendingScreen());
        // Clearing the video notification makes the final count cover only what the "gcm" and
        // unrecognised messages post.
        manager.cancelAll();
        // A "gcm" message resets the pending screen to "-1".
        push("gcm", null);
        assertEquals("-1", pendingScreen());
        // Text matching no known message leaves the value unchanged and posts no notification.
        push("Hello there", null);
        assertEquals("-1", pendingScreen());
        assertEquals(0, notifications.getAllNotifications().size());
    }
}
