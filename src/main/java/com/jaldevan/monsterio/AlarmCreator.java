package com.jaldevan.monsterio;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selrarix.gameframework.NotificationCreator;

/**
 * Schedules local notifications as broadcasts to NotificationCreator and creates the channels they
 * post to.
 */
public class AlarmCreator
{
    public AlarmCreator(Context context, String activityClassName, int smallIcon)
    {
        m_context = context;
        m_activityClassName = activityClassName;
        m_smallIcon = smallIcon;
    }

    private Intent getNotificationIntent()
    {
        return new Intent(m_context, NotificationCreator.class);
    }

    public void createNotificationChannel(String id, String name, String description, int importance)
    {
        // Notification channels exist only from API 26 (O), so on older devices this call does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);

        // Register the channel with the system
        NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);

        if (notificationManager != null)
        {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /*
     ** Use a distinct requestCode for each alarm: PendingIntents that differ only in their
     ** extras are considered equal, so reusing a requestCode cancels the previous alarm
     ** and replaces it with the new one (FLAG_CANCEL_CURRENT).
    */
    public void createNotificationAlarm(String channelId, String bodyText, int requestCode, final long timeMS)
    {
        final Intent notificationIntent = getNotificationIntent();

        // NotificationCreator receives everything it needs only through these extras, so the key
        // names must stay in step with that receiver.
        notificationIntent.putExtra("channelId", channelId);
        notificationIntent.putExtra("bodyText", bodyText);
        notificationIntent.putExtra("requestCode", requestCode);
        notificationIntent.putExtra("ActivityClassName", m_activityClassName);
        notificationIntent.putExtra("SmallIcon", m_smallIcon);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);

        // wake up device when scheduled time arrives
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeMS, pendingIntent);
    }

    public void clearAllNotificationsAndAlarms()
    {
        // Only request codes 0 to 255 are cancelled, so alarms scheduled with a code outside that
        // range survive this call. An intent with no extras still matches, because PendingIntent
        // equality ignores extras.
        for (int requestCode = 0; requestCode < 256; ++requestCode)
        {
            Intent notificationIntent = getNotificationIntent();

            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        NotificationManager notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes every notification this app is showing, not only the ones scheduled through
        // this class.
        notificationManager.cancelAll();
    }

    private Context m_context;
    private String m_activityClassName;
    private int m_smallIcon;
}
