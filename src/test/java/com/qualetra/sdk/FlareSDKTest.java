/*
 * Checks how FlareSDKBuilder turns a JSON config into an SDK object: which plugins load, which log
 * level applies, and how FlareSDK and FlareIncubationSDK pass calls on to their plugins. The
 * logged helper reads the messages Robolectric captured for one tag, so tests that compare
 * messages in order clear ShadowLog first. The routing tests add RecordingPlugin instances to
 * availablePlugins after build, so those plugins see only the calls made afterwards.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.uninitializedplugins.AppInvitePluginUninitialized;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlareSDKTest {

    /**
     * AppsFlyerPlugin and FacebookPlugin are enabled and KtPlayPlugin is disabled. RecordingPlugin
     * and its Other subclass get opposite purchaseTrackingEnabled flags, because each reads the
     * section that carries its own plugin name.
     */
    private static final String CONFIG = "{\"logLevel\": \"info\", \"plugins\": {"
            + "\"SocialSystem\": {},"
            + "\"AppsFlyerPlugin\": {\"enabled\": true, \"devKey\": \"dev-key\"},"
            + "\"FacebookPlugin\": {\"enabled\": true, \"facebookAppId\": \"$facebookAppId\", \"displayName\": \"$facebookDisplayName\"},"
            + "\"KtPlayPlugin\": {\"enabled\": false, \"appKeys\": {}},"
            + "\"RecordingPlugin\": {\"purchaseTrackingEnabled\": true},"
            + "\"Other\": {\"purchaseTrackingEnabled\": false}}}";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Keeps only the message texts for the tag, in logging order, so a test can compare whole
     * lists.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void theConfigDecidesWhichPluginsLoad() {
        // Cleared first so the exact list checked below holds only this build's load messages.
        ShadowLog.clear();
        IFlareSDK sdk = new FlareSDKBuilder(application, CONFIG).build();

        assertEquals(FlareSDK.class, sdk.getClass());
        // The list is exact and ordered. UserAttributesPlugin and ProfanityFilterPlugin load
        // without a config section, while skipped plugins are reported under the FlareSDK tag
        // instead.
        assertEquals(Arrays.asList("Plugin loaded: SocialSystem", "Plugin loaded: UserAttributesPlugin",
                "Plugin loaded: ProfanityFilterPlugin", "Plugin loaded: AppsFlyerPlugin"), logged("FlareSDKInit"));
        assertTrue(logged("FlareSDK").contains("KtPlayPlugin is skipped because it is not enabled in config"));
        assertTrue(logged("FlareSDK").contains("PushMessagePlugin is skipped because it is not enabled in config"));
        // AppsFlyerPlugin fills both the app-invite slot and the marketing-attribution slot.
        assertTrue(sdk.getPlugins().getAppInvitePlugin() instanceof AppsFlyerPlugin);
        assertTrue(sdk.getPlugins().getMarketingAttributionPlugin() instanceof AppsFlyerPlugin);
    }

    @Test
    public void facebookLoadsWithDebugLoggingAndNoLoggingBehaviors() {
        ShadowLog.clear();
        new FlareSDKBuilder(application, "{\"plugins\": {\"FacebookPlugin\": {\"enabled\": true, \"facebookAppId\": \"monsterio-local\", "
                + "\"displayName\": \"Monsterio\", \"debugLog\": true}}}").build();
        assertTrue(logged("FlareSDKInit").contains("Plugin loaded: FacebookPlugin"));
    }

    @Test
    public void withoutConfigTheSdkIsUninitializedAndIncubationModeComesFromMetaData() throws Exception {
        // A null config yields FlareUninitializedSDK, whose app-invite slot holds
        // AppInvitePluginUninitialized.
        IFlareSDK none = new FlareSDKBuilder(application, null).build();
        assertEquals(FlareUninitializedSDK.class, none.getClass());
        assertTrue(none.getPlugins().getAppInvitePlugin() instanceof AppInvitePluginUninitialized);

        // Setting the FlareSDKIncubationMode meta-data flag in the shadow package info makes the
        // next build return FlareIncubationSDK.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putBoolean("FlareSDKIncubationMode", true);
        String config = "{\"plugins\": {\"IncubationPlugin\": {\"gameId\": \"monsterio\", \"incubationGatewayUrl\": \"http://127.0.0.1:1\"}}}";
        assertEquals(FlareIncubationSDK.class, new FlareSDKBuilder(application, config).build().getClass());
        assertTrue(logged("FlareSDKInit").contains("Plugin loaded: IncubationPlugin"));
    }

    @Test
    public void theConfigsLogLevelOverridesTheDefault() {
        // The build applies the config's logLevel to the static Logger, so for every later caller
        // warn is filtered and error passes.
        new FlareSDKBuilder(application, "{\"logLevel\": \"error\"}").build();
        ShadowLog.clear();
        Logger.warn("Test", "hidden");
        Logger.error("Test", "shown");
        assertEquals(Arrays.asList("shown"), logged("Test"));

        // Live builds log from INFO on unless the config says otherwise; an unknown level is ignored.
        FlareSDK sdk = (FlareSDK) new FlareSDKBuilder(application, "{\"logLevel\": \"loud\"}").build();
        assertEquals(LogLevel.INFO, sdk.logLevel);
        // Turning debug logging off silences even error-level Logger output, as the empty list
        // shows.
        sdk.setDebugLogging(false);
        ShadowLog.clear();
        Logger.error("Test", "nothing");
        assertTrue(logged("Test").isEmpty());
    }

    @Test
    public void eventsGoToEventPluginsAndPurchasesOnlyWhereTheConfigEnablesThem() {
        FlareSDK sdk = (FlareSDK) new FlareSDKBuilder(application, CONFIG).build();
        RecordingPlugin recording = new RecordingPlugin(application);
        RecordingPlugin other = new RecordingPlugin.Other(application);
        // The RecordingPlugin.Other instance reads the Other section of CONFIG, where
        // purchaseTrackingEnabled is false.
        sdk.availablePlugins.add(recording);
        sdk.availablePlugins.add(other);

        sdk.trackEvent("Jump", "{\"height\": 3}");
        sdk.trackEvent("Broken", "{height");
        sdk.trackPlayerLevel(5);
        sdk.trackTutorialCompleted();
        sdk.trackPurchase(1.99, "EUR", "gems", 1);
        sdk.setGameUserId("game-1");

        // The properties {"height": 3} are parsed into a map whose number reads back as 3.0. The
        // malformed "{height" produces no event at all. trackPlayerLevel(5) becomes PlayerLevel
        // with level=5, and TutorialFinished carries null properties. setGameUserId leaves no
        // gameUser entry here.
        assertEquals(Arrays.asList("event Jump {height=3.0}", "event PlayerLevel {level=5}", "event TutorialFinished null",
                "purchase 1.99 EUR gems 1"), recording.calls);
        assertFalse(other.calls.stream().anyMatch(call -> call.startsWith("purchase")));
    }

    @Test
    public void incubationModeHandsOnGameUsersAndReceiptsButNoPurchases() {
        // Built directly, so incubation mode holds here without the manifest meta-data flag.
        FlareIncubationSDK sdk = new FlareIncubationSDK(application, CONFIG);
        RecordingPlugin recording = new RecordingPlugin(application);
        sdk.availablePlugins.add(recording);

        sdk.trackPurchase(1.99, "EUR", "gems", 1);
        sdk.setGameUserId("game-1");
        sdk.validateReceipt("data", "signature", "gems");
        sdk.setPlatformUser("platform-1", "password");
        sdk.trackEvent("Jump");

        // In incubation mode the purchase reaches no plugin, while the game user, receipt and
        // platform user are passed on. A trackEvent call without properties arrives with null.
        assertEquals(Arrays.asList("gameUser game-1", "receipt data", "platformUser platform-1", "event Jump null"), recording.calls);
    }
}
