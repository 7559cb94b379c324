/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification.
 * onMessageReceived passes the notification payload and the data map to sendNotification.
 * sendNotification reads a request code and a channel id from the data, builds a notification
 * whose tap opens MonsterioActivity, and posts it under that request code. onNewToken only logs
 * the new token.
 */
package com.jaldevan.monsterio;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.qualetra.monsterio.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessageService extends FirebaseMessagingService
{
    public final String TAG = "MessageService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.i(TAG, "received new message");
        sendNotification(remoteMessage.getNotification(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token)
    {
        Log.i(TAG, "received new token: " + token);
    }

    private void sendNotification(@Nullable RemoteMessage.Notification incoming, Map<String, String> data)
    {
        int requestCode;

        try
        {
            // A missing key also lands in the catch block, because parseInt(null) throws
            // NumberFormatException, so both a missing and a non-numeric value give 1234.
            requestCode = Integer.parseInt(data.get("requestCode"));
        }
        catch (NumberFormatException ex)
        {
            Log.w(TAG, "requestCode is not an integer");
            requestCode = 1234; // fallback value
        }

        // The channel id comes only from the data map, never from the notification payload.
        String channel = data.containsKey("channel") ? data.get("channel") : "";

        try
        {
            Intent intent = new Intent(this, MonsterioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code serves both as the PendingIntent request code and as the
            // notification id, so a later message with the same code replaces the notification
            // already shown.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // The title is also used as the content info, and the body is also used as the
            // expanded big text, so a long message shows in full.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channel)
                    .setContentTitle(incoming.getTitle())
                    .setContentText(incoming.getBody())
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setContentInfo(incoming.getTitle())
                    .setSmallIcon(R.drawable.icon_small)
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(incoming.getBody()))
                    .setPriority(android.app.Notification.PRIORITY_LOW);


            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(requestCode, notification.build());

        }
        catch (SecurityException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
