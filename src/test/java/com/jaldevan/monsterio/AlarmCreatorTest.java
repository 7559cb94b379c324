/*
 * Checks the alarm helper end to end under Robolectric: a channel is created, alarms are scheduled
 * as wake-up alarms, firing them posts notifications through the main looper, and one clearing
 * call removes both. Alarm ids act as keys, so a second alarm with the same id replaces the first
 * rather than adding to it.
 */
package com.jaldevan.monsterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlarmCreatorTest
{
    @Test
    public void anAlarmPostsItsNotificationOnItsChannelAndClearingRemovesAll()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The class name given here is the activity each notification's tap intent must open, and
        // the icon is a stock platform drawable.
        AlarmCreator creator = new AlarmCreator(context, "com.jaldevan.monsterio.BootActivity", android.R.drawable.stat_notify_chat);
        creator.createNotificationChannel("nagging", "Nagging", "Reminders to come back", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("Reminders to come back", notifications.getNotificationChannel("nagging").getDescription());

        long time = System.currentTimeMillis() + 60000;
        creator.createNotificationAlarm("nagging", "Your monsters miss you", 7, time);
        // Ids 7, 8 and 8 leave two alarms because the third call replaces the second, which is why
        // the second listed alarm carries time + 1000.
        creator.createNotificationAlarm("nagging", "Replaced", 8, time);
        creator.createNotificationAlarm("nagging", "Come back!", 8, time + 1000);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.getScheduledAlarms().get(0).getType());
        assertEquals(time + 1000, alarms.getScheduledAlarms().get(1).getTriggerAtMs());

        // Iterates a copy so that changes to the scheduled list while alarms fire cannot disturb
        // the loop.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : new ArrayList<>(alarms.getScheduledAlarms()))
            alarms.fireAlarm(scheduled);
        // Fired alarms reach their receiver only once queued main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager shadow = shadowOf(notifications);
        assertEquals(2, shadow.getAllNotifications().size());
        Notification notification = shadow.getNotification(8);
        assertEquals("nagging", notification.getChannelId());
        assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.jaldevan.monsterio.BootActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A fresh alarm is scheduled first so the clearing call is checked against both a pending
        // alarm and posted notifications.
        creator.createNotificationAlarm("nagging", "Later", 9, time);
        creator.clearAllNotificationsAndAlarms();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadow.getAllNotifications().isEmpty());
    }
}
