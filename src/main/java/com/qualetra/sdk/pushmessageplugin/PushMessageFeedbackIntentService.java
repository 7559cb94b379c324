/*
 * Posts one push feedback action to the Message API for each intent it receives. The intent
 * carries the extras "environment", "gameId", "deliveryId" and "action". IntentService processes
 * intents one at a time on a worker thread. The response or failure is only logged, with no retry.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.IntentService;
import android.content.Intent;

import com.qualetra.sdk.MessageApiClient;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

/**
 * Sends the feedback about push messages to our Message API by processing an intent
 */
public class PushMessageFeedbackIntentService extends IntentService {
    public PushMessageFeedbackIntentService() {
        super("PushMessageFeedback");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // True selects the staging environment; a missing extra means live.
        final boolean useStaging = intent.getBooleanExtra("environment", false);
        String gameId = intent.getStringExtra("gameId");
        String deliveryId = intent.getStringExtra("deliveryId");
        final String action = intent.getStringExtra("action");

        // A missing deliveryId is only logged, and the feedback request is still sent.
        if(deliveryId == null || deliveryId.isEmpty()) {
            Logger.info("PushMessagePlugin", "PushMessages without deliveryId received. This is expected for PushMessages not received from MessageAPI");
        }

        // The client is built per intent from the extras, so gameId and environment must be
        // present on each one.
        MessageApiClient client = new MessageApiClient(gameId, useStaging);
        MessageApiClient.PushNotificationFeedback feedback = new MessageApiClient.PushNotificationFeedback(action);

        client.sendPushFeedback(deliveryId, feedback, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void aVoid) {
                Logger.info("PushMessagePlugin", String.format(action + " feedback response: %s", statusCode));
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.info("PushMessagePlugin", String.format(action + " feedback error: %s", error));
            }
        });
    }
}
