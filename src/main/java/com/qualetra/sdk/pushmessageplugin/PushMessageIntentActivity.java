/*
 * Runs when a push notification is tapped and hands over to the app. On each resume it stores the
 * intent extras through PushMessagePreferences, sends "selected" feedback when a deliveryId is
 * present, then starts the app's main activity and finishes itself. The feedback config is read
 * through PushConfigProvider rather than from a running plugin instance. The main activity comes
 * from manifest meta-data, or otherwise from the app's launch intent.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.MessageApiClient;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

/**
 * Opens the activity for FlareSDK push messages used internally
 */
public class PushMessageIntentActivity extends Activity {

    private final static String KEY_META_DATA_MAIN_ACTIVITY = "FlareSDKPushNotificationMainActivity";

    @Override
    protected void onResume() {
        super.onResume();
        // Handled in onResume, so the intent is processed each time the activity resumes before
        // finish takes effect.
        handleIntent(getIntent());
    }

    private void handleIntent(final Intent intent) {
        String deliveryId = intent.getStringExtra("deliveryId");

        PushMessagePreferences preferences = new PushMessagePreferences(getApplication());
        // Stored before feedback is sent and before the main activity starts, even when the intent
        // has no deliveryId.
        preferences.saveMessage(intent.getExtras());

        if (deliveryId != null) {
            // The "buttonId" extra is optional; without it, plain "selected" feedback is sent.
            sendSelectedFeedback(PushConfigProvider.getPushMessageConfig(getApplication()), deliveryId, intent.getStringExtra("buttonId"));
        } else {
            Logger.warn("PushMessagePlugin", "Intent did not contain deliveryId, not sending selected feedback");
        }

        Class mainActivity = getMainActivity(getApplication());
        if (mainActivity == null) {
            // Nothing to open: the message is still recorded.
            finish();
            return;
        }
        Intent mainIntent = new Intent(this, mainActivity);
        // Main action, launcher category and a new-task flag start the app as if it were opened
        // from the home screen.
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(mainIntent);

        // Finishes so that this activity does not stay in the back stack.
        finish();
    }

    /**
     * Resolves the meta-data class name first and, when it is unset, empty or
     * "android.app.Activity", uses the class of the package's launch intent. It returns null if
     * neither gives a name or the class cannot be loaded.
     */
    public static Class getMainActivity(Application application) {
        String customStartActivityName = FlareSDKMetaDataParser.getString(application, KEY_META_DATA_MAIN_ACTIVITY, null);

        if (customStartActivityName == null || customStartActivityName.length() == 0 || customStartActivityName.equals("android.app.Activity")) {
            Logger.info("PushMessagePlugin", "No custom start activity set for PushMessages. You can add <meta-data android:name=" + KEY_META_DATA_MAIN_ACTIVITY + " android:value=\"your.app.Activity\" />");
            final String packageName = application.getApplicationContext().getPackageName();
            // Returns null when the package has no launcher activity, which leaves the name null.
            final Intent intent = application.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null && intent.getComponent() != null) {
                customStartActivityName = intent.getComponent().getClassName();
            } else {
                customStartActivityName = null;
            }
        }

        Logger.info("PushMessagePlugin", String.format("Using %s as startActivity for selected push notification", customStartActivityName));

        Class customStartActivity = null;
        if(customStartActivityName != null) {
            try {
                // Requires a fully qualified class name; a failure is logged and null is returned.
                customStartActivity = Class.forName(customStartActivityName);
            } catch (ClassNotFoundException e) {
                Logger.error("PushMessagePlugin", "Custom start activity for PushMessages could not be found. Check manifest entry: <meta-data android:name=" + KEY_META_DATA_MAIN_ACTIVITY + " android:value=" + customStartActivityName + " />");
            }
        }

        return customStartActivity;
    }

    private void sendSelectedFeedback(PushMessagePluginConfig config, String deliveryId, String actionButton) {
        // Without the SDK config or its PushMessagePlugin section there is no game to report to.
        if (config == null) {
            return;
        }

        // For example, actionButton "buy" gives "actionbutton_buy_selected", and null gives
        // "selected".
        final String action = actionButton == null ? "selected" : "actionbutton_" + actionButton + "_selected";

        MessageApiClient.PushNotificationFeedback feedback = new MessageApiClient.PushNotificationFeedback(action);
        // The game id and environment come from the config section read from the app's config
        // file.
        MessageApiClient client = new MessageApiClient(config.getGameId(), config.isStagingEnvironment());


        // The response or failure is only logged, with no retry.
        client.sendPushFeedback(deliveryId, feedback, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void aVoid) {
                Logger.info("PushMessagePlugin", action + String.format(" feedback response: %s", statusCode));
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.info("PushMessagePlugin", action + String.format(" feedback error: %s", error));
            }
        });
    }
}
