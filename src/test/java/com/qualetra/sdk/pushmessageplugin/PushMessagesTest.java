/*
 * Exercises the push message plugin under Robolectric: when it posts settings, how incoming pushes
 * become notifications and feedback, and what a tapped notification does. setUp builds the SDK
 * from the bundled config and publishes it through FlareSDKApplication.sdk. It also starts a
 * loopback HTTP server that serves the splash image as a push picture. Tests broadcast RECEIVE
 * intents and move a plain Activity through pause and resume. They then inspect the shadow
 * notification manager, started services and activities, and lines logged under two tags.
 */
package com.qualetra.sdk.pushmessageplugin;

import static com.selrarix.gameframework.GameActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jaldevan.monsterio.BootActivity;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.FlareSDKBuilder;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.IFlareSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system notification manager; tests read posted notifications from it and
     * switch the app's notifications off through it.
     */
    private final ShadowNotificationManager notifications = shadowOf(application.getSystemService(NotificationManager.class));
    private IFlareSDK sdk;
    private IPushMessagePlugin plugin;
    private HttpServer media;

    @Before
    public void setUp() throws Exception {
        sdk = new FlareSDKBuilder(application, FlareSDKConfigReader.readConfig(application)).build();
        // Set before any broadcast, so components built by the framework that reach the SDK
        // through this static field see this instance.
        FlareSDKApplication.sdk = sdk;
        plugin = sdk.getPlugins().getPushMessagePlugin();
        // A path relative to the working directory, so the tests must run with the module
        // directory as the working directory.
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/splash.png"));
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/picture.png", exchange -> {
            // A fixed length means the body must be exactly picture.length bytes; closing the body
            // in try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
        });
        media.start();
    }

    @After
    public void stopServer() {
        // Stops with no delay so each test frees its port.
        media.stop(0);
    }

    private static long logged(String text) {
        // Sums matches over both tags, since the plugin and its API client each log part of the
        // flow.
        return ShadowLog.getLogsForTag("PushMessagePlugin").stream().filter(log -> log.msg.contains(text)).count()
                + ShadowLog.getLogsForTag("MessageApiClient").stream().filter(log -> log.msg.contains(text)).count();
    }

    /** Waits until the message API's fixed host has refused this many settings posts. */
    private static void awaitSettingsSent(long count) {
        // idleUntil only waits for at least count posts; the assertEquals then catches an extra
        // post made by the same step.
        idleUntil(() -> logged("Settings error") >= count);
        assertEquals(count, logged("Settings error"));
    }

    private Bundle metaData() {
        // The live metaData bundle of this package's info, so a value put here is what the app
        // later reads as manifest meta-data.
        return shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
    }

    private static Intent push(String deliveryId, String title) {
        // A Flare push carries a deliveryId; the game's own push later in the tests has none and
        // is shown as nothing.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("deliveryId", deliveryId)
                .putExtra("title", title).putExtra("text", "Your monsters miss you");
    }

    @Test
    public void settingsGoOutOnceUserTokenAndDeviceAreKnownAndAgainOnChanges() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        plugin.setDeviceId("device-1");
        // A device id alone does not turn push messaging on; it stays off until a platform user is
        // set.
        assertFalse(plugin.isPushMessagingEnabled());

        sdk.setPlatformUser("player-1", "password");
        assertTrue(plugin.isPushMessagingEnabled());
        // Setting the user completes what the plugin needs, and the first settings post follows.
        awaitSettingsSent(1);
        // Across these two calls the post count rises by exactly one, matching the test's rule
        // that changes trigger a post.
        plugin.setPushMessagesToken(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken());
        plugin.setPushMessagesToken("token-2");
        awaitSettingsSent(2);

        // Notifications switched off in the system: the next resume reports it.
        notifications.setNotificationsEnabled(false);
        // Pausing first lets resume run again, and the plugin rechecks the system setting on that
        // resume.
        activity.pause().resume();
        assertFalse(plugin.isPushMessagingEnabled());
        // The tracking attributes carry the same flag as a JSON boolean.
        assertTrue(sdk.getTrackingUserAttributes().contains("\"push_notifications_enabled\":false"));
        awaitSettingsSent(3);

        // A refreshed instance id reaches the plugin, which sends the settings with it.
        Robolectric.buildService(DeviceIdService.class).create().get().onTokenRefresh();
        awaitSettingsSent(4);
    }

    @Test
    public void aFlarePushIsConfirmedAndShownWhileTheAppIsInTheBackground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // In the foreground: delivered, not shown.
        application.sendBroadcast(push("d-0", "Hello"));
        // Idling runs the receiver's queued work before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowOf(application).getNextStartedService();
        assertEquals(PushMessageFeedbackIntentService.class.getName(), feedback.getComponent().getClassName());
        assertEquals("delivered", feedback.getStringExtra("action"));
        assertEquals("d-0", feedback.getStringExtra("deliveryId"));
        // While an activity is resumed the push is only confirmed as delivered; nothing is posted.
        assertTrue(notifications.getAllNotifications().isEmpty());

        activity.pause();
        // The priority is manifest meta-data, so it is set just before the push whose notification
        // should carry it.
        metaData().putInt("FlareSDKPushNotificationPriority", Notification.PRIORITY_LOW);
        String url = "http://127.0.0.1:" + media.getAddress().getPort() + "/picture.png";
        application.sendBroadcast(push("d-1", "New monster").putExtra("mediaUrl", url).putExtra("richText", "A rare one!")
                .putExtra("sound", "chime").putExtra("buttonCount", "2")
                .putExtra("button1Title", "Catch").putExtra("button1OpenUrl", "monsterio://catch")
                .putExtra("button2Title", "Later").putExtra("button2OpenUrl", "monsterio://later"));
        // Polled rather than idled once, since the notification waits for the picture from the
        // local server.
        idleUntil(() -> notifications.getAllNotifications().size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New monster", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A rare one!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // The sound name becomes the channel id; the d-2 push, which has no sound, lands on
        // FlareSDKDefaultNotificationChannel.
        assertEquals("chime", notification.getChannelId());
        assertEquals(Notification.PRIORITY_LOW, notification.priority);
        assertEquals(2, notification.actions.length);
        assertEquals("Later", notification.actions[1].title.toString());
        assertEquals(1, logged("Sending media_downloaded feedback for push d-1"));

        // A new message replaces the shown one; resuming the app clears it.
        application.sendBroadcast(push("d-2", "Event"));
        // Both pushes share one notification slot: the count stays one and the title changes to
        // Event.
        idleUntil(() -> "Event".equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals("FlareSDKDefaultNotificationChannel", notifications.getAllNotifications().get(0).getChannelId());
        // The game's own push shows nothing, and the next Flare push still shows.
        application.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Game"));
        shadowOf(Looper.getMainLooper()).idle();
        application.sendBroadcast(push("d-5", "Again"));
        idleUntil(() -> notifications.getAllNotifications().size() == 1);
        assertEquals("Again", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        activity.resume();
        // Resuming the app clears the shown Flare notification.
        assertTrue(notifications.getAllNotifications().isEmpty());

        // With notifications off nothing happens at all.
        activity.pause();
        notifications.setNotificationsEnabled(false);
        application.sendBroadcast(push("d-3", "Ignored"));
        shadowOf(Looper.getMainLooper()).idle();
        // Not even the deliveryId is logged, so with notifications off the push is dropped before
        // any feedback or display.
        assertEquals(0, logged("deliveryId d-3"));
    }

    @Test
    public void aTapOpensTheGameSendsSelectedFeedbackAndHandsTheDataOutOnce() {
        Robolectric.buildActivity(Activity.class).setup().pause();
        application.sendBroadcast(push("d-4", "Tap me").putExtra("buttonCount", "1").putExtra("button1Title", "Go"));
        idleUntil(() -> notifications.getAllNotifications().size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);

        // getSavedIntent yields the intent inside the content PendingIntent, which is started
        // directly in PushMessageIntentActivity as a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PushMessageIntentActivity tapped = Robolectric.buildActivity(PushMessageIntentActivity.class, tap).setup().get();
        // The tap opens BootActivity, and the relaying activity finishes itself.
        assertEquals(BootActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());
        assertEquals(1, logged("Sending selected feedback for push d-4"));

        // The first action button's intent produces actionbutton_1_selected feedback for the same
        // push.
        Intent button = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(PushMessageIntentActivity.class, button).setup();
        assertEquals(1, logged("Sending actionbutton_1_selected feedback for push d-4"));

        // The stored data is from the latest tap, the button, hence buttonId 1; consuming it
        // empties it, so the next call gives {}.
        String data = plugin.consumeClickedPushMessageDataAsJson();
        assertTrue(data, data.contains("\"deliveryId\":\"d-4\"") && data.contains("\"title\":\"Tap me\"") && data.contains("\"buttonId\":\"1\""));
        assertEquals("{}", plugin.consumeClickedPushMessageDataAsJson());

        // A main activity that cannot be loaded opens nothing; the tap still closes.
        metaData().putString("FlareSDKPushNotificationMainActivity", "com.qualetra.monsterio.Missing");
        PushMessageIntentActivity lost = Robolectric.buildActivity(PushMessageIntentActivity.class, tap).setup().get();
        assertTrue(lost.isFinishing());
    }
}
