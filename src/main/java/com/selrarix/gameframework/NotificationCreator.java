/*
 * Builds a notification from the alarm intent's extras, with the app's label as its title.
 * requestCode is both the PendingIntent request code and the notification id. Alarms with
 * different codes therefore show separate notifications, and one with the same code replaces the
 * earlier notification.
 */
package com.selrarix.gameframework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that AlarmCreator schedules and posts their notification. A tap opens the
 * activity named by the ActivityClassName extra.
 */
public class NotificationCreator extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String channelId = intent.getStringExtra("channelId");
        int requestCode = intent.getIntExtra("requestCode", 0);

        Intent activityIntent = new Intent();
        activityIntent.setClassName(context, intent.getStringExtra("ActivityClassName"));
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android O; older versions use the builder without
        // a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(intent.getIntExtra("SmallIcon", 0))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(intent.getStringExtra("bodyText"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, builder.build());
    }
}
