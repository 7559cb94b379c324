/*
 * Reacts to incoming push broadcasts when the user allows notifications for the app and the intent
 * carries extras. It logs every extra, and for a C2DM RECEIVE intent that PushMessageChecker
 * accepts it starts PushMessageFeedbackIntentService to report a "delivered" event. Unless the app
 * is in the foreground, it then shows a banner when the manifest meta-data flag allows it. The
 * static notifier is shared by all receiver instances, so each new banner first cancels the one
 * before it.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.qualetra.sdk.FlareSDKResourceDataParser;
import com.qualetra.sdk.util.Logger;

import java.util.Set;

public class PushMessageReceiver extends BroadcastReceiver {

    /**
     * Meta-data key read through FlareSDKResourceDataParser; a missing entry counts as false, so
     * banners stay off unless this is configured.
     */
    private static final String KEY_META_DATA_BANNER_ENABLED = "FlareSDKPushNotificationBannerEnabled";

    /**
     * Static because Android creates a receiver instance per broadcast; it keeps the last notifier
     * so the next banner can cancel it.
     */
    private static PushMessageNotifier notifier;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With notifications disabled the broadcast is dropped entirely: no logging, no delivered
        // feedback and no banner.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        // Each extra is logged as key, value and value class; a null value logs an empty class
        // name.
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object value = extras.get(key);
            Logger.info("PushMessagePlugin",
                    String.format("%s %s (%s)", key, value, value != null ? value.getClass().getName() : ""));
        }

        // Delivered feedback is sent before the foreground check, so it is reported even when no
        // banner is shown.
        if (isFlareSDKPushMessage(intent)) {
            processPushMessage(context, intent);
        }

        // If there is an activity in foreground we won't show a notification bar message again
        if (PushMessageChecker.isApplicationInForeground()) return;

        boolean isBannerEnabled = FlareSDKResourceDataParser.getBoolean(context, KEY_META_DATA_BANNER_ENABLED, false);
        if (isBannerEnabled) {
            showNotification(context, extras);
        }
    }

    /**
     * Cancels the previous notifier before creating and showing a new one for these extras.
     */
    private void showNotification(Context context, Bundle extras) {
        if (notifier != null) {
            notifier.cancel();
        }

        notifier = new PushMessageNotifier();
        notifier.showFlareSDKNotification(context, extras);
    }

    /**
     * A null action returns false without asking PushMessageChecker.
     */
    private boolean isFlareSDKPushMessage(Intent intent) {
        String action = intent.getAction();
        return action != null
                && action.equals("com.google.android.c2dm.intent.RECEIVE")
                && PushMessageChecker.isFlareSDKPushMessage(intent);
    }

    /**
     * Builds the feedback intent from the SDK config (staging flag, game id) and the incoming
     * "deliveryId" extra, which is null if the push carried none.
     */
    private void processPushMessage(Context context, Intent intent) {
        try {
            PushMessageConfig config =
                    PushConfigProvider.getPushMessageConfig((Application) context.getApplicationContext());
            // Without the SDK config or its PushMessagePlugin section there is no game to report to.
            if (config == null) {
                return;
            }

            Intent feedbackIntent = new Intent(context, PushMessageFeedbackIntentService.class);
            feedbackIntent.putExtra("environment", config.isStagingEnvironment());
            feedbackIntent.putExtra("gameId", config.getGameId());
            feedbackIntent.putExtra("deliveryId", intent.getStringExtra("deliveryId"));
            feedbackIntent.putExtra("action", "delivered");

            context.startService(feedbackIntent);
        }
        catch (ClassCastException e) {
            Logger.warn("PushMessagePlugin", "Could not process push message", e);
        }
    }
}
