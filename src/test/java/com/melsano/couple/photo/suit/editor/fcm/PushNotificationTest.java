/*
 * Feeds a RemoteMessage built from a Bundle into a freshly created MyFirebaseMessagingService,
 * then reads what the NotificationManager shadow holds. One test checks that a notification
 * message is posted on "channel01" with its title and body, and with an immutable content intent
 * that opens altymainMActivity. The other checks that a message carrying only data posts nothing.
 */
package com.melsano.couple.photo.suit.editor.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.melsano.couple.photo.suit.editor.altyactivities.altymainMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private static List<Notification> deliver(Bundle message) {
        // The service is created through Robolectric so its onCreate has run; onMessageReceived is
        // then called directly, on the test thread.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // This returns every notification posted in this test's environment, which here means
        // those from this one delivery.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void notificationMessageIsPostedAndOpensTheStartScreen() {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        // These keys supply the notification title and body that the service must copy into the
        // posted notification.
        message.putString("gcm.n.title", "New suits");
        message.putString("gcm.n.body", "Ten couple suits added");

        List<Notification> posted = deliver(message);

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("channel01", notification.getChannelId());
        assertEquals("New suits", shadowOf(notification).getContentTitle());
        assertEquals("Ten couple suits added", shadowOf(notification).getContentText());
        assertEquals(altymainMActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // From targetSdk 31 a device refuses a PendingIntent that doesn't state its mutability.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        Bundle message = new Bundle();
        // The bundle has no notification keys, only a data entry.
        message.putString("offer", "suits");

        assertTrue(deliver(message).isEmpty());
    }
}
