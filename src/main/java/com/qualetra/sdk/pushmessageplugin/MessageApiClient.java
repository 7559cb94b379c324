/*
 * Builds URLs under a game-scoped base path and hands each request body, callback and Void result
 * type to HttpPostAsyncTask. The base path is fixed once in the constructor, and both send methods
 * build on it; the nested classes are the bodies passed along.
 */
package com.qualetra.sdk.pushmessageplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

public class MessageApiClient
{
    private String baseUrlWithGameId = "";

    public MessageApiClient(String baseUrl, String gameId)
    {
        // With baseUrl "base" and gameId "g7" this gives "base/games/g7"; a trailing slash on
        // baseUrl would produce a double slash.
        this.baseUrlWithGameId = String.format("%s/games/%s", baseUrl, gameId);
    }

    /**
     * The userId is put into the path unescaped, and a null userId becomes the text "null".
     */
    public void sendSettings(String userId, PushNotificationSettings settings, HttpPostCallback<Void> callback) {
        new HttpPostAsyncTask<>(
                settings,
                callback,
                Void.class
        ).execute(String.format("%s/users/%s/pushNotificationSettings", baseUrlWithGameId, userId));
    }

    public void sendFeedback(String pushId, PushNotificationFeedback feedback, HttpPostCallback<Void> callback) {
        // Reading the private action field works because the body class is nested here; a null
        // feedback throws before any task is created.
        Logger.info("PushMessagePlugin", String.format("Sending %s feedback for push %s", feedback.action, pushId));
        new HttpPostAsyncTask<>(
                feedback,
                callback,
                Void.class,
                5000 // request timeout
        ).execute(String.format("%s/pushnotification/deliveries/%s/feedback", baseUrlWithGameId, pushId));
    }

    //----------------------------------------------------------------------------------------------
    // Request bodies for the POST calls.
    //----------------------------------------------------------------------------------------------

    public static class PushNotificationSettings
    {
        /**
         * Always FCM, since the constructor takes no value for it.
         */
        private String pushNotificationService = "FCM";
        private String password;
        private String deviceId;
        private String deviceToken;
        private boolean enabled;

        public PushNotificationSettings(String password, String deviceId, String deviceToken, boolean enabled)
        {
            this.password = password;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
            this.enabled = enabled;
        }
    }

    public static class PushNotificationFeedback
    {
        private String action;

        public PushNotificationFeedback(String action)
        {
            this.action = action;
        }
    }
}
