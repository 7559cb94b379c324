/*
 * Connects the SDK's push messaging to the message API: it registers a user's push settings and
 * reports per-message feedback such as delivered, selected, button selected and media downloaded.
 * Settings are sent only once platform user, password, FCM token and device id are all known, so
 * each setter that fills one of them calls sendSettings and whichever arrives last triggers the
 * request. Activity resume re-reads whether notifications are allowed, resends settings and
 * updates the user attribute when that status differs from the last sent one, and clears any shown
 * banner. Feedback methods accept either a string map or a JSON string that is parsed into one.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.NotificationManagerCompat;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.MessageApiClient;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/**
 * Sends push message settings and feedback to the message API.
 */
public class PushMessagePlugin extends FlareSDKPlugin implements IPushMessagePlugin, IFlareSDKOptionalPlugin {
    /**
     * Package-visible so the notifier and config classes log under the same tag.
     */
    static final String LOG_TAG = "PushMessagePlugin";

    private Gson gson = new GsonBuilder().create();
    private PushMessagePluginConfig pushConfig;

    private String deviceId;
    private String platformUserId;
    private String password;
    private String fcmToken;
    /**
     * Null until settings have been sent; used both to answer isPushMessagingEnabled and to detect
     * changes on resume.
     */
    private Boolean lastSentPushMessagingEnabledStatus = null;

    private MessageApiClient messageApiClient;

    private IFlareSDKUserAttributesProvider userAttributesProvider;

    public PushMessagePlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        pushConfig = new PushMessagePluginConfig();

        if (!pushConfig.initialize(config, isStagingEnvironment)) return false;

        // Created only after the config validated, so sendSettings can use it; initialize must run
        // before any method that reaches sendSettings with all four values set.
        messageApiClient = new MessageApiClient(pushConfig.getGameId(), isStagingEnvironment);

        // The device id may arrive through this callback after initialize returns; it only stores
        // the id and does not call sendSettings itself.
        DeviceIdService.determineDeviceId(application.getBaseContext(), new DeviceIdService.DeviceIdCallback() {
            public void setDeviceId(String deviceId) {
                PushMessagePlugin.this.deviceId = deviceId;
            }
        });

        // Usually returns early here because platform user and password are not yet set.
        sendSettings();

        return true;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        sendSettings();
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> data) {
        sendSelectedFeedback(data, null);
    }

    @Override
    public void sendSelectedFeedback(String data) {
        sendSelectedFeedback(toStringMap(data), null);
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> data, String buttonId) {
        // With buttonId "3" the feedback type becomes "actionbutton_3_selected"; without a button
        // it is "selected".
        String type = buttonId == null ? "selected" : "actionbutton_" + buttonId + "_selected";
        // Feedback is skipped when the device id is unknown or the data has no deliveryId.
        if (deviceId != null && data.containsKey("deliveryId")) {
            sendMessageApiFeedback(data.get("deliveryId"), type);
        }
    }

    @Override
    public void sendSelectedFeedback(String data, String buttonId) {
        sendSelectedFeedback(toStringMap(data), buttonId);
    }

    @Override
    public void sendDeliveredFeedback(Map<String, String> data) {
        if (deviceId != null && data.containsKey("deliveryId")) {
            sendMessageApiFeedback(data.get("deliveryId"), "delivered");
        }
    }

    @Override
    public void sendDeliveredFeedback(String data) {
        sendDeliveredFeedback(toStringMap(data));
    }

    @Override
    public void sendMediaDownloadedFeedback(Map<String, String> data) {
        if (deviceId != null && data.containsKey("deliveryId")) {
            sendMessageApiFeedback(data.get("deliveryId"), "media_downloaded");
        }
    }

    @Override
    public void sendMediaDownloadedFeedback(String data) {
        sendMediaDownloadedFeedback(toStringMap(data));
    }


    /**
     * Parses a JSON object into a String-to-String map using Gson with a TypeToken for the generic
     * type.
     */
    private Map<String, String> toStringMap(String json) {
        Type stringStringMap = new TypeToken<Map<String, String>>() {}.getType();
        return gson.fromJson(json, stringStringMap);
    }

    private void sendMessageApiFeedback(String deliveryId, String type) {
        Logger.info(LOG_TAG, String.format("Sending %s feedback for deliveryId %s", type, deliveryId));
        MessageApiClient.PushNotificationFeedback feedback = new MessageApiClient.PushNotificationFeedback(type);

        // A new client per call, built from the stored config rather than the messageApiClient
        // field.
        MessageApiClient messageApiClient = new MessageApiClient(
            pushConfig.getGameId(), pushConfig.isStagingEnvironment()
        );

        messageApiClient.sendPushFeedback(deliveryId, feedback, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int status, Void response) {
                Logger.info(LOG_TAG, String.format("Feedback response: %s", status));
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.info(LOG_TAG, String.format("Feedback error: %s", error));
            }
        });
    }

    @Override
    public PushMessageData consumeClickedPushMessageData() {
        // Reading the stored clicked message also clears it, so a second call returns data built
        // from an empty map.
        PushMessagePreferences messagePreferences = new PushMessagePreferences(getApplication());

        return messagePreferences.consumeMessage();
    }

    @Override
    public String consumeClickedPushMessageDataAsJson() {
        PushMessagePreferences messagePreferences = new PushMessagePreferences(getApplication());

        // The text comes from PushMessageData.toString.
        return messagePreferences.consumeMessage().toString();
    }

    /**
     * Stays false until sendSettings has actually run once, even if the system allows
     * notifications.
     */
    @Override
    public boolean isPushMessagingEnabled() {
        // no status has been sent yet
        return lastSentPushMessagingEnabledStatus != null && lastSentPushMessagingEnabledStatus;
    }

    /**
     * Stores and forwards the token to our server for matching it with a user account.
     *
     * @param token is the push messages token
     */
    @Override
    public void setPushMessagesToken(String token) {
        // An unchanged token is ignored so the same settings are not resent.
        if (fcmToken != null && fcmToken.equals(token)) return;

        Logger.info(LOG_TAG, "setPushMessagesToken");
        fcmToken = token;
        sendSettings();
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // Overwrites any old user ID
        this.platformUserId = platformUserId;
        this.password = password;

        // Replaces any token set through setPushMessagesToken with the one currently held by
        // Firebase before sending.
        this.fcmToken = FirebaseInstanceId.getInstance().getToken();
        sendSettings();
    }

    /**
     * Sends the settings to the message API once user, password, token and device ID are known.
     */
    private void sendSettings() {
        // Any missing or empty value ends the call silently; no request is queued for later.
        if (platformUserId == null || platformUserId.isEmpty()) return;
        if (password == null || password.isEmpty()) return;
        if (fcmToken == null || fcmToken.isEmpty()) return;
        if (deviceId == null || deviceId.isEmpty()) return;

        // The status is stored before the request is made, so a failed request still counts as
        // sent for later comparisons.
        this.lastSentPushMessagingEnabledStatus = getPushMessagingEnabledStatus();

        MessageApiClient.PushNotificationSettings settings = new MessageApiClient.PushNotificationSettings(
            this.password, this.deviceId, this.fcmToken, this.lastSentPushMessagingEnabledStatus
        );

        messageApiClient.sendSettings(this.platformUserId, settings, new HttpPostCallback<Void>() {
                @Override
                public void onResponse(int status, Void response) {
                    Logger.info(LOG_TAG, String.format("Settings response: %s", status));
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.info(LOG_TAG, String.format("Settings error: %s", error));
                }
            }
        );
    }

    private boolean getPushMessagingEnabledStatus() {
        // Reads the system setting for whether this app may show notifications.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(application.getApplicationContext());

        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        boolean pushMessagingEnabledStatus = getPushMessagingEnabledStatus();

        // Null means nothing was sent yet, so the first resume always updates the attribute and
        // attempts a send.
        if (lastSentPushMessagingEnabledStatus == null || lastSentPushMessagingEnabledStatus != pushMessagingEnabledStatus) {
            // Update the user attribute when the status changed
            if (userAttributesProvider != null) {
                userAttributesProvider.updateUserAttributes(
                    Collections.singletonMap(UserAttributesPlugin.Attributes.PUSH_NOTIFICATIONS_ENABLED, (Object) pushMessagingEnabledStatus)
                );
            }

            sendSettings();
        }

        // Keeps PushMessageChecker's foreground flag current on both resume and pause.
        PushMessageChecker.setApplicationInForeground(isApplicationInForeground());
        // Removes the banner, since the notifier always uses the same notification id.
        PushMessageNotifier.clearFlareSDKNotification(application);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);

        PushMessageChecker.setApplicationInForeground(isApplicationInForeground());
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }
}
