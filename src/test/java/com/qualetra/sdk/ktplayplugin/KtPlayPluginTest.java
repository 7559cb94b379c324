/*
 * Drives the KTPlay plugin through the Flare SDK under Robolectric and checks how setting a
 * platform user becomes a KTPlay login and shows up in the tracking user attributes. Each test
 * builds an SDK from either the bundled config, which has one key set, or a two-region JSON
 * string. It then sets up an activity and a platform user, and reads back the attributes as parsed
 * JSON along with the plugin's log lines. KTPlay's start state and user sit in static fields, so
 * the @Before step clears them by reflection and no test inherits an earlier login.
 */
package com.qualetra.sdk.ktplayplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.ktplay.open.KTAccountManager;
import com.ktplay.open.KTPlay;
import com.qualetra.sdk.FlareSDKBuilder;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.IFlareSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KtPlayPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** KTPlay keeps its start and its user for the life of the process: each test is a new one. */
    @Before
    public void newProcess() throws Exception {
        // Nulling these three static fields gives each test a fresh start; otherwise attribute and
        // log checks could depend on test order.
        clear(KTPlay.class, "appKey");
        clear(KTPlay.class, "activity");
        clear(KTAccountManager.class, "user");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field state = type.getDeclaredField(name);
        state.setAccessible(true);
        state.set(null, null);
    }

    /**
     * Builds one region entry of appKeys; for example, keys("eu", "key-eu") gives "eu": {"appKey":
     * "key-eu", "appSecret": "secret", "appId": "id-eu"}.
     */
    private static String keys(String region, String appKey) {
        return "\"" + region + "\": {\"appKey\": \"" + appKey + "\", \"appSecret\": \"secret\", \"appId\": \"id-" + region + "\"}";
    }

    /**
     * Two key sets, eu and asia, which the tests expect to hold off any login until setRegion
     * picks one of them.
     */
    private static final String TWO_REGIONS = "{\"plugins\": {\"KtPlayPlugin\": {\"enabled\": true, \"appKeys\": {"
            + keys("eu", "key-eu") + ", " + keys("asia", "key-asia") + "}}}}";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attributes(IFlareSDK sdk) {
        // Gson parses into a raw Map and would turn JSON numbers into Double, so only string
        // attributes are compared.
        return new Gson().fromJson(sdk.getTrackingUserAttributes(), Map.class);
    }

    private static long logged(String text) {
        // Counts KtPlayPlugin lines containing the text, so a repeated login shows as a count
        // above one.
        return ShadowLog.getLogsForTag("KtPlayPlugin").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void oneKeySetLogsThePlatformUserIn() {
        // With the bundled config the expected user id is the app id, a colon and the player name,
        // and the region reads as default.
        IFlareSDK sdk = new FlareSDKBuilder(application, FlareSDKConfigReader.readConfig(application)).build();
        // The activity comes before the user: without one KTPlay cannot start, as
        // aFailedLoginIsRetried shows.
        Robolectric.buildActivity(Activity.class).setup();
        sdk.setPlatformUser("player-1", "password");

        Map<String, Object> attributes = attributes(sdk);
        assertEquals("monsterio-local:player-1", attributes.get("ktplay_user_id"));
        assertEquals("monsterio-local", attributes.get("ktplay_app_id"));
        assertEquals("default", attributes.get("ktplay_region"));
    }

    @Test
    public void severalKeySetsWaitForTheRegionWhichIsSetOnce() {
        IFlareSDK sdk = new FlareSDKBuilder(application, TWO_REGIONS).build();
        Robolectric.buildActivity(Activity.class).setup();
        sdk.setPlatformUser("player-2", "password");
        // No login is tried while the region is still unknown.
        assertEquals(0, logged("Login result"));

        assertTrue(sdk.getPlugins().getKtPlayPlugin().setRegion("asia"));
        // A second setRegion is refused and changes nothing: one login result, and the attributes
        // still name asia.
        assertFalse(sdk.getPlugins().getKtPlayPlugin().setRegion("eu"));
        assertEquals(1, logged("Login result"));
        // With several key sets the user id is prefixed by the chosen region's appKey, here
        // key-asia.
        assertEquals("key-asia:player-2", attributes(sdk).get("ktplay_user_id"));
        assertEquals("asia", attributes(sdk).get("ktplay_region"));
    }

    @Test
    public void aRegionWithoutAKeySetStartsNoLogin() {
        IFlareSDK sdk = new FlareSDKBuilder(application, TWO_REGIONS).build();
        Robolectric.buildActivity(Activity.class).setup();
        // us has no entry in appKeys, so setRegion refuses it and the later setPlatformUser logs
        // no login line at all.
        assertFalse(sdk.getPlugins().getKtPlayPlugin().setRegion("us"));
        sdk.setPlatformUser("player-4", "password");
        assertEquals(0, logged("Login"));
    }

    @Test
    public void aFailedLoginIsRetried() {
        IFlareSDK sdk = new FlareSDKBuilder(application, FlareSDKConfigReader.readConfig(application)).build();
        // No activity yet: KTPlay cannot start, so the login fails.
        sdk.setPlatformUser("player-3", "password");
        assertEquals(1, logged("Login failed with error not started"));

        Robolectric.buildActivity(Activity.class).setup();
        // Advancing the main looper one second of simulated time runs the queued retry, which now
        // finds an activity and succeeds exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, logged("Login result"));
        assertEquals("monsterio-local:player-3", attributes(sdk).get("ktplay_user_id"));
    }
}
