/*
 * Handles Firebase Cloud Messaging events. A new registration token is only logged. A message that
 * carries a notification payload is shown as a local notification that opens altymainMActivity
 * when tapped. Messages without that payload are logged and otherwise dropped. On Android O and
 * later a channel with id "channel01" is created before each notification is posted, and each
 * notification gets an id derived from the current time in seconds.
 */
package com.melsano.couple.photo.suit.editor.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melsano.couple.photo.suit.editor.R;
import com.melsano.couple.photo.suit.editor.altyactivities.altymainMActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // An empty token is not logged.
        if (!token.isEmpty()) {
            Log.d("FCMTOKEN", "onNewToken: " + token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d("onMessageReceived", "onMessageReceived: " + remoteMessage);
            // Only the notification part is read; any data payload is ignored.
            if (remoteMessage.getNotification() != null) {
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }
        } catch (Exception ex) {
        }
    }

    private void showNotification(String title, String body) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("channel01", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists adds no second channel, so calling this
            // for every message leaves one "channel01".
            mNotificationManager.createNotificationChannel(channel);
        }
        long seconds = System.currentTimeMillis() / 1000;
        // Seconds are reduced modulo Integer.MAX_VALUE to fit an int; for example, 3,000,000,000
        // becomes 852,516,353. Two messages shown within the same second get the same id, so the
        // later one replaces the earlier notification.
        int id = (int) (seconds % Integer.MAX_VALUE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(id, buildNotification(title, body));
        }
    }

    private Notification buildNotification(String title, String body) {
        // Request code 0 is used every time, so all notifications share one PendingIntent.
        // FLAG_ONE_SHOT lets it fire only once. From targetSdk 31 a PendingIntent must state its
        // mutability, or getActivity throws.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, altymainMActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel01");

        builder.setContentText(body);
        NotificationCompat.BigTextStyle bigTextStyle =
                new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        builder.setStyle(bigTextStyle);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(title);
        // A tap both opens the activity through contentIntent and dismisses the notification.
        builder.setAutoCancel(true);
        builder.setPriority(4);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(body);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder already received "channel01" in its constructor, and this sets the same
            // id again.
            builder.setChannelId("channel01");
        }
        return builder.build();
    }
}
