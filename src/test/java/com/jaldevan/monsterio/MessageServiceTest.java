/*
 * Feeds push messages to the messaging service the way an incoming message is delivered, then
 * checks the posted notifications. When the "requestCode" extra is a number it becomes the
 * notification id; otherwise the test expects id 1234. The "channel" extra picks the channel.
 */
package com.jaldevan.monsterio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    /** A message as Play services hands it to the app's messaging service. */
    private static void receive(String requestCode, String title, String body) {
        // The gcm.notification keys carry the title and body, while "channel" and "requestCode"
        // are app-defined data.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", body)
                .putExtra("channel", "jabbering")
                .putExtra("requestCode", requestCode);
        // Creating the service and sending one start command delivers this single message
        // synchronously.
        Robolectric.buildService(MessageService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheGame() {
        receive("42", "New monster", "A rare monster appeared");
        // A non-numeric request code cannot be parsed, so this notification lands under id 1234.
        receive("not a number", "Event", "The weekend event started");

        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        Notification notification = notifications.getNotification(42);
        assertEquals("A rare monster appeared", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New monster", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("jabbering", notification.getChannelId());
        assertEquals(MonsterioActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("The weekend event started", notifications.getNotification(1234).extras.getString(Notification.EXTRA_TEXT));
    }
}
