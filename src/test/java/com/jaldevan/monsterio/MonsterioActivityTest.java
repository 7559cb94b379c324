/*
 * Exercises the game activity's calls from the engine and from outside SDKs against a running
 * game. Each test starts the activity through a helper that builds the SDK from the app's own
 * config, sets up the activity and fakes a 1080 by 1920 surface, and an after-test hook pauses and
 * stops the game again. Results arrive in three ways: engine callbacks read from the engine log,
 * lines that third-party SDKs log from their own threads, and platform state read through
 * Robolectric shadows. An engine log made before the start sees only lines written by that test.
 */
package com.jaldevan.monsterio;

import static com.selrarix.gameframework.GameActivityTest.idle;
import static com.selrarix.gameframework.GameActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualetra.monsterio.EngineLog;
import com.qualetra.monsterio.R;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.FlareSDKBuilder;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.selrarix.gameframework.GameActivityTest;
import com.selrarix.gameframework.GameView;
import com.selrarix.gameframework.TextInputWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MonsterioActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MonsterioActivity> controller;

    /** Starts the game screen as BootActivity does, with the SDK of the app's own config. */
    private MonsterioActivity start(Intent intent) {
        // While the choreographer is paused, frame callbacks wait for the test to idle, so the
        // tests decide when frames run.
        ShadowChoreographer.setPaused(true);
        // The SDK is held in a static field, so each start replaces the one left by an earlier
        // test.
        FlareSDKApplication.sdk = new FlareSDKBuilder(application, FlareSDKConfigReader.readConfig(application)).build();
        controller = Robolectric.buildActivity(MonsterioActivity.class, intent).setup();
        idle(16);
        GameView view = controller.get().getGameView();
        // No real surface exists under Robolectric, so the surface callbacks are called by hand
        // with a portrait size of 1080 by 1920.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        return controller.get();
    }

    private MonsterioActivity start() {
        return start(new Intent(application, MonsterioActivity.class));
    }

    /** Waits for what an outside SDK logs from its own threads. */
    private static void awaitLog(String tag, String text) {
        idleUntil(() -> logged(tag, text) > 0);
    }

    private static long logged(String tag, String text) {
        // Counts matching log entries instead of testing for one, so tests can assert that an
        // event was sent exactly once.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    /**
     * The tag the AppsFlyer library logs under. It must match exactly for logged and awaitLog to
     * find anything.
     */
    private static final String APPSFLYER = "AppsFlyer_4.8.13";
    private static final String FACEBOOK = "FacebookSDK.AppEvents";

    @Test
    public void trackedEventsAndPurchasesReachAppsFlyerAndFacebook() {
        MonsterioActivity activity = start();

        // AppsFlyer drops events until the platform user is known; Facebook sends them renamed.
        activity.trackFlareSDKPlayerLevel(3);
        // The level event reaches Facebook under its own event and parameter names.
        assertEquals(1, logged(FACEBOOK, "\"_eventName\":\"fb_mobile_level_achieved\""));
        assertEquals(1, logged(FACEBOOK, "\"fb_level\":\"3\""));

        // Two logins in a row. The later assertions expect the user id to be set only once, for
        // player-1, and a login event to be tracked only once.
        activity.setFlareSDKCredentials("player-1", "token");
        activity.setFlareSDKCredentials("player-2", "token");
        activity.trackFlareSDKPlayerLevel(4);
        activity.trackFlareSDKTutorialCompleted();
        activity.trackFlareSDKPurchase(1.99f, "EUR", "gems", 2);
        // "EURO" is not a currency code, so Facebook rejects this second purchase while the first
        // one with "EUR" goes through.
        activity.trackFlareSDKPurchase(1.99f, "EURO", "gems", 2);
        // An event that neither plugin maps is reported as unmapped by each of them.
        FlareSDKApplication.sdk.trackEvent("Unmapped");

        awaitLog(APPSFLYER, "sendTrackingWithEvent: af_level_achieved");
        awaitLog(APPSFLYER, "sendTrackingWithEvent: af_tutorial_completion");
        awaitLog(APPSFLYER, "sendTrackingWithEvent: af_purchase");
        awaitLog(APPSFLYER, "sendTrackingWithEvent: af_login");
        // Exactly one level event reaches AppsFlyer: level 4, since level 3 was sent before the
        // user was known.
        assertEquals(1, logged(APPSFLYER, "sendTrackingWithEvent: af_level_achieved"));
        assertEquals(1, logged(APPSFLYER, "sendTrackingWithEvent: af_login"));
        assertEquals(1, logged(APPSFLYER, "setCustomerUserId = player-1"));
        assertEquals(1, logged(FACEBOOK, "fb_mobile_tutorial_completion"));
        assertEquals(1, logged(FACEBOOK, "\"fb_currency\":\"EUR\""));
        assertEquals(1, logged("FacebookPlugin", "Error while parsing currency code EURO"));
        assertEquals(1, logged("FacebookPlugin", "Event Unmapped is not mapped"));
        assertEquals(1, logged("AppsFlyerPlugin", "Event Unmapped is not mapped"));
    }

    @Test
    public void invitesAndAttributionReachTheEngine() {
        // Made before the start so that only lines written during this test count.
        EngineLog log = new EngineLog();
        MonsterioActivity activity = start();
        activity.setFlareSDKCredentials("player-1", "token");
        activity.requestAppInviteLinkWithUserData("u1");
        // The link comes back to the engine through a callback. Its line must carry the user data
        // and, as the channel, the platform user id.
        log.await("appInviteLinkGenerated(https://go.onelink.me/monsterio-local?");
        String link = log.lines().stream().filter(line -> line.startsWith("appInviteLinkGenerated")).findFirst().get();
        assertTrue(link, link.contains("game-userData=u1") && link.contains("af_channel=player-1"));
        awaitLog(APPSFLYER, "[Invite] Tracking App-Invite via channel: player-1");

        // Attribution is fed straight into the plugin's callbacks, as the AppsFlyer library would
        // deliver it.
        AppsFlyerPlugin appsFlyer = (AppsFlyerPlugin) FlareSDKApplication.sdk.getPlugins().getMarketingAttributionPlugin();
        Map<String, String> install = new HashMap<>();
        install.put("pid", "af_app_invites");
        install.put("game-userData", "u9");
        install.put("af_referrer_customer_id", "ref-1");
        install.put("af_status", "Non-organic");
        install.put("af_ad", "ad7");
        appsFlyer.onInstallConversionDataLoaded(install);
        // The same install data arrives twice but must reach the engine only once, as the count of
        // appInvite(u9) below checks.
        appsFlyer.onInstallConversionDataLoaded(install);
        Map<String, String> open = new HashMap<>();
        open.put("media_source", "af_app_invites");
        open.put("game-userData", "u10");
        appsFlyer.onAppOpenAttribution(open);
        appsFlyer.onAppOpenAttribution(Collections.singletonMap("media_source", "ads"));

        log.await("appInvite(u9)", "appInvite(u10)");
        assertEquals(1, log.lines().stream().filter(line -> line.equals("appInvite(u9)")).count());
        awaitLog(APPSFLYER, "sendTrackingWithEvent: af_invited");
        awaitLog(APPSFLYER, "sendTrackingWithEvent: af_re_engage");
        // The test expects the install data to show up under marketing- prefixed keys. The
        // non-organic install reads as marketing_user "true", and af_ad reads as sub_ad.
        Map<String, String> attribution = appsFlyer.getMarketingAttributionData();
        assertEquals("true", attribution.get("marketing-marketing_user"));
        assertEquals("ad7", attribution.get("marketing-sub_ad"));
    }

    @After
    public void stopGame() {
        // The controller stays null when a test fails before the start, and then there is no game
        // to stop.
        if (controller != null) {
            controller.pause();
            GameActivityTest.stopGame(controller.get());
        }
    }

    @Test
    public void loadGameStartsTheEngineUnderTheSplashAndReportsTheCutout() {
        EngineLog log = new EngineLog();
        MonsterioActivity activity = start();
        // The engine must report these stages in this order, though other lines may come between
        // them.
        log.await("create", "initialize", "update");

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash image is the first child of the content view's second child.
        ImageView splash = (ImageView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());

        // Insets.of takes left, top, right and bottom, so an 80-pixel top cutout must reach the
        // engine as setScreenSafeArea(0, 80, 0, 0).
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null);
        activity.getGameView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertTrue(log.has("setScreenSafeArea(0, 80, 0, 0)"));

        // Starting the game creates the reminder channel from the app's string resources.
        NotificationChannel nagging = application.getSystemService(NotificationManager.class).getNotificationChannel("nagging");
        assertEquals(application.getString(R.string.channel_nagging_name), nagging.getName().toString());
        assertEquals(application.getString(R.string.channel_nagging_desc), nagging.getDescription());
    }

    @Test
    public void rewardedVideosReachTheEngine() {
        EngineLog log = new EngineLog();
        MonsterioActivity activity = start();
        // No ad is available before the ad SDK is initialized with an app key and a user id.
        assertTrue(!activity.fetchIsAdAvailableForPlacement("daily_bonus"));
        activity.initializeIronSource("app-key", "player-7");
        assertTrue(activity.fetchIsAdAvailableForPlacement("daily_bonus"));
        activity.showRewardedVideo("daily_bonus");
        // The rewarded-video callbacks reach the engine in this order, with placement
        // "daily_bonus" and a reward of 1.
        log.await("rewardedVideoAvailabilityChanged(true)", "rewardedVideoOpened",
                "rewardedVideoAdRewarded(1, Reward, daily_bonus)", "rewardedVideoClosed");
    }

    @Test
    public void deviceNameAndVisibleHeight() {
        MonsterioActivity activity = start();
        // The device name uses the bluetooth name from secure settings, prefixed with the
        // manufacturer with its first letter upper-cased. So "Monster Phone" becomes that
        // manufacturer followed by " Monster Phone".
        Settings.Secure.putString(application.getContentResolver(), "bluetooth_name", "Monster Phone");
        String manufacturer = Build.MANUFACTURER.substring(0, 1).toUpperCase() + Build.MANUFACTURER.substring(1);
        assertEquals(manufacturer + " Monster Phone", activity.getDeviceName());
        // A bluetooth name that already starts with the manufacturer is returned unchanged.
        Settings.Secure.putString(application.getContentResolver(), "bluetooth_name", Build.MANUFACTURER + " Phone");
        assertEquals(Build.MANUFACTURER + " Phone", activity.getDeviceName());
        // Without a bluetooth name the model stands in.
        Settings.Secure.putString(application.getContentResolver(), "bluetooth_name", null);
        assertTrue(activity.getDeviceName().endsWith(Build.MODEL));
        // The expected visible height here is 0, and the document directory is the app's external
        // files directory.
        assertEquals(0, activity.getVisibleViewHeight());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.getApplicationDocumentDirectory());
    }

    @Test
    public void textInputFrameAndAppearanceFollowTheEngine() {
        MonsterioActivity activity = start();
        activity.setTextInputFrame(10, 20, 300, 50);
        // The arguments are cursor visibility, alpha, text colour and a colour this test does not
        // check. Idling applies them to the widget.
        activity.setTextInputAppearance(false, 0.5f, Color.RED, Color.BLACK);
        idle(16);
        TextInputWidget widget = activity.getTextInputWidget();
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) widget.getLayoutParams();
        assertEquals(10, frame.leftMargin);
        assertEquals(20, frame.topMargin);
        assertEquals(300, frame.width);
        assertEquals(50, frame.height);
        assertEquals(0.5f, widget.getAlpha(), 0);
        assertTrue(!widget.isCursorVisible());
        assertEquals(Color.RED, widget.getCurrentTextColor());
    }

    @Test
    public void googleSignInTokensAndIds() {
        MonsterioActivity activity = start();
        // The advertising id is filled in asynchronously, so the test idles until it shows up.
        idleUntil(() -> activity.getAdvertisingId() != null);
        assertTrue(!activity.getFcmToken().isEmpty());

        // No account chosen yet: the silent sign-in asks for the sign-in screen.
        assertEquals("", activity.getGoogleAuthToken());
        idle(16);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent(signIn).putExtra(AccountManager.KEY_ACCOUNT_NAME, "player"));
        // The expected token is the web client id joined to the account name by a colon, the form
        // this setup gives back.
        String token = application.getString(R.string.oauth2_web_client_id) + ":player";
        assertEquals(token, activity.getGoogleAuthToken());

        // Without a connection the login message is shown; its button tries again.
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without an active network, the next resume fails the sign-in and shows a dialog with the
        // message set just before.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.setLoginNetworkErrorMessage("No connection", "Please check your network");
        controller.pause().resume();
        assertEquals("", activity.getGoogleAuthToken());
        idle(16);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, the neutral button retries and the token returns.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(16);
        assertEquals(token, activity.getGoogleAuthToken());

        // A cancelled sign-in screen closes the game.
        activity.onActivityResult(83654635, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareClipboardAndRating() {
        MonsterioActivity activity = start();
        activity.shareUrl("https://monsterio.example/invite", "Join me", "text/plain");
        // The started activity is a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://monsterio.example/invite", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.copyToClipboard("code", "MONSTER-7");
        idle(16);
        assertEquals("MONSTER-7", application.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        activity.showRatingRequest("Enjoying Monsterio?", "Please rate us", "Rate", "Later");
        idle(16);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please rate us", shadowOf(dialog).getMessage().toString());
        // The positive button opens the app's store page through a market: link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(16);
        assertEquals(Uri.parse("market://details?id=com.qualetra.monsterio"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void flareSdkCallsReachTheSdkWithTheLaunchingLinksAttributes() {
        // A link of the config's scheme opens BootActivity, which hands it on to the game screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("monsterio://open?campaign=spring"));
        // The manifest routes links of this scheme to the launch screen, so the test sets the game
        // activity as the target by hand to mimic the hand-off.
        assertEquals(BootActivity.class.getName(), application.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MonsterioActivity activity = start(link.setClass(application, MonsterioActivity.class));
        activity.setFlareSDKCredentials("platform-7", "token");
        assertEquals("platform-7", FlareSDKApplication.sdk.getDebugInformation().platformUserId);

        String attributes = activity.fetchUpdatedFlareSDKUserAttributes();
        assertTrue(attributes, attributes.contains("\"campaign\":\"spring\""));
        assertTrue(attributes.contains("\"client_version\":\"1.1.1\""));
        // A second fetch with nothing changed returns null.
        assertNull(activity.fetchUpdatedFlareSDKUserAttributes());
    }
}
