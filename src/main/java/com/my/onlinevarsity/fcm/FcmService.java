/*
 * Handles Firebase Cloud Messaging for the app: a refreshed token is handed to a static field on
 * the splash screen, and each data payload with a "message" key is sorted into a category. For a
 * recognised category the service writes a code into the local database, passes the text to
 * CommonUtilities.displayMessage and posts a system notification. The fields message, hint and
 * nMessage carry state from handleNotification into generateNotification. generateNotification
 * therefore relies on handleNotification having set hint to 2 (and nMessage, for the notification
 * category) just before it runs.
 */
package com.my.onlinevarsity.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.my.onlinevarsity.NotificationActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.SplashActivity;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.gcm.CommonUtilities;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private final String TAG = "FcmService";
    /**
     * The same id names the channel created on Android O and later and the channel the builder
     * posts to, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "onlinevarsity";
    private String message;
    private DBAdapter dba;
    /**
     * Set to 1 when the message is exactly "gcm" and to 2 for any other text; generateNotification
     * builds its tap intent only when this is 2.
     */
    private int hint = 0;
    /**
     * Holds the payload's "nmessage" value, which becomes the MESSAGE extra for
     * NotificationActivity.
     */
    private String nMessage = "";


    @Override
    public void onNewToken(@NonNull String fcmTokenId) {
        Log.d(TAG, "Refreshed token: " + fcmTokenId);
        // The token is only kept in memory on SplashActivity's static field; nothing here saves
        // it.
        SplashActivity.fcmTokenId = fcmTokenId;
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.d(TAG, "onMessageReceived() called with: remoteMessage = [" + remoteMessage + "]");
        AppLog.d(TAG, "From: " + remoteMessage.getFrom());
        /**
         * Check if message contains notification implicitly instead of playload data
         */
        if (remoteMessage.getNotification() != null) {
            AppLog.d(TAG, remoteMessage.getNotification().getTitle());
            AppLog.d(TAG, remoteMessage.getNotification().getBody());
        }

        // Only payloads with at least one data entry reach handleNotification.
        if (remoteMessage.getData().size() > 0) {
            AppLog.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNotification(remoteMessage.getData());

        }

    }


    /**
     * for data payload
     */
    private void handleNotification(Map<String, String> data) {
        AppLog.d(TAG, "handleNotification() called with: data = [" + data + "]");

        try {
            AppLog.d(TAG, "Received Message");

            // Payloads without a "message" key are ignored entirely.
            if (data.containsKey("message")) {
                message = data.get("message");
                AppLog.d(TAG, message);

                dba = new DBAdapter(this);
                dba.open();

                hint = 0;
                // "gcm" must match exactly; it writes code -1 and posts no notification, because
                // hint stays 1.
                if (message.equals("gcm")) {
                    dba.updateByID8("1", "-1");
                    hint = 1;
                } else {
                    hint = 2;
                }

                // The first matching substring wins, in this order: eBook(s) gives code 0, Video
                // 1, Event 2, Notification -1. For example, "New Video Event" matches Video and
                // stores 1. Text matching none of these opens the database and does nothing else.
                if (hint == 2) {
                    if (message.contains("eBook(s)")) {
                        dba.updateByID8("1", "0");
                        CommonUtilities.displayMessage(this, message);
                        generateNotification(this, message);

                    } else if (message.contains("Video")) {
                        dba.updateByID8("1", "1");
                        CommonUtilities.displayMessage(this, message);
                        generateNotification(this, message);

                    } else if (message.contains("Event")) {
                        dba.updateByID8("1", "2");
                        CommonUtilities.displayMessage(this, message);
                        generateNotification(this, message);

                    } else if (message.contains("Notification")) {
                        dba.updateByID8("1", "-1");
                        // The fixed replacement text is what generateNotification compares against
                        // to choose NotificationActivity.
                        message = "You got a new notification.";
                        nMessage = data.get("nmessage");
                        CommonUtilities.displayMessage(this, message);
                        generateNotification(this, message);
                    }
                }
            }
        } catch (Exception e) {

            // Any failure while handling, including a database error, is only printed, so it never
            // reaches the messaging service.
            e.printStackTrace();
        }

    }


    @SuppressWarnings("deprecation")
    private void generateNotification(Context context, String message) {
        AppLog.d(TAG, "generateNotification() called with: context = [" + context + "], message = [" + message + "]");
        long when = System.currentTimeMillis();
        String title = "Onlinevarsity";

        Intent notificationIntent = null;

        if (hint == 2) {
            // The notification category opens NotificationActivity with the saved nmessage text;
            // eBook, Video and Event open SplashActivity.
            if (message.equals("You got a new notification.")) {
                notificationIntent = new Intent(context, NotificationActivity.class);
                notificationIntent.putExtra("MESSAGE", nMessage);
            } else {
                notificationIntent = new Intent(context, SplashActivity.class);
            }
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity and removes
        // activities above it, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the most recent message's data.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nmg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating one again with the same id does not add
            // a second channel.
            nmg.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builer = new NotificationCompat.Builder(this, CHANNEL_ID);
        builer.setAutoCancel(true);
        // Each setDefaults call replaces the value before it, so the sound-and-vibrate flags set
        // last are the ones the notification gets.
        builer.setDefaults(16);
        builer.setDefaults(Notification.DEFAULT_SOUND);
        builer.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builer.setContentIntent(intent);
        builer.setSmallIcon(R.drawable.ic_notification);
        builer.setContentTitle(title);
        builer.setContentText(message);
        // A fixed id of 1 makes every new notification replace the one already shown, rather than
        // adding to a list.
        nmg.notify(1, builer.build());
    }

}
