/*
 * Schedules wake-up alarms that broadcast to NotificationCreator with a channel id, body text,
 * request code, activity class name and icon. It also cancels those alarms along with any
 * notifications already shown.
 */
package com.selrarix.gameframework;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmCreator {
    private Context m_context;
    private String m_activityClassName;
    private int m_smallIcon;

    public AlarmCreator(Context context, String activityClassName, int smallIcon) {
        m_context = context;
        m_activityClassName = activityClassName;
        m_smallIcon = smallIcon;
    }

    private Intent getNotificationIntent() {
        return new Intent(m_context, NotificationCreator.class);
    }

    /**
     * time is wall-clock milliseconds since the epoch; FLAG_CANCEL_CURRENT makes a new alarm with
     * the same requestCode replace the earlier one.
     */
    public void createNotificationAlarm(String id, String text, int requestCode, long time) {
        Intent intent = getNotificationIntent();

        intent.putExtra("channelId", id);
        intent.putExtra("bodyText", text);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("ActivityClassName", m_activityClassName);
        intent.putExtra("SmallIcon", m_smallIcon);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                m_context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    /**
     * Extras are not part of PendingIntent matching, so a bare intent with the same target and
     * request code cancels each alarm. Only codes 0 to 255 are covered, so alarms set with other
     * codes stay scheduled.
     */
    public void clearAllNotificationsAndAlarms() {
        int maxRequestCode = 256;

        for (int i = 0; i < maxRequestCode; ++i) {
            Intent intent = getNotificationIntent();

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    m_context, i, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }
}
