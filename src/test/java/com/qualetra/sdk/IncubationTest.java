/*
 * Runs FlareIncubationSDK against an IncubationGateway test server and moves Robolectric's main
 * looper forward so the IncubationPlugin's delayed jobs fire. Before each test the app is marked
 * as being in incubation mode through manifest meta-data, and a gateway is started. launch() then
 * builds the SDK with short retry and attribute delays and a 30-second keep-alive. Tests poll with
 * idleUntil for a recorded platform user, a gateway request count or a plugin log line before they
 * assert.
 */
package com.qualetra.sdk;

import static com.selrarix.gameframework.GameActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.incubationplugin.UserCredentials;

import incubationgateway.IncubationGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncubationTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private IncubationGateway gateway;

    @Before
    public void setUp() throws Exception {
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putBoolean("FlareSDKIncubationMode", true);
        // Created with port 0. The test that restarts the gateway reads the port actually in use
        // back with port().
        gateway = new IncubationGateway(0);
    }

    @After
    public void stopGateway() {
        // Stops whichever gateway is current at the end, including one that a test replaced.
        gateway.stop();
    }

    /** A launch of the app in incubation mode, with a plugin that records what every plugin gets. */
    private FlareIncubationSDK launch(RecordingPlugin recording) {
        // The delays, in seconds, are the steps later passed to advance(): 2 to retry
        // authentication, 3 for the user-attribute update and 30 for keep-alive.
        FlareIncubationSDK sdk = (FlareIncubationSDK) new FlareSDKBuilder(application, "{\"plugins\": {\"IncubationPlugin\": {"
                + "\"gameId\": \"monsterio\", \"incubationGatewayUrl\": \"" + gateway.url() + "\", \"retryAuthenticationDelaySeconds\": 2,"
                + " \"userAttributeUpdateDelaySeconds\": 3, \"keepAliveUpdateDelaySeconds\": 30}}}").build();
        sdk.availablePlugins.add(recording);
        return sdk;
    }

    /**
     * Moves the main looper clock forward in one jump and runs every task that falls due by then.
     */
    private static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String platformUser(RecordingPlugin recording) {
        // Waits for any platform user entry, then takes the latest one. substring(13) drops the
        // "platformUser " prefix, which is 13 characters long.
        idleUntil(() -> recording.calls.stream().anyMatch(call -> call.startsWith("platformUser ")));
        return recording.calls.stream().filter(call -> call.startsWith("platformUser ")).reduce((a, b) -> b).get().substring(13);
    }

    private static String session(IncubationGateway.Request request) {
        // Request bodies are JSON arrays of events, and this reads the sessionId of the first one.
        return request.body.getAsJsonArray().get(0).getAsJsonObject().get("sessionId").getAsString();
    }

    private static boolean logged(String text) {
        return logs(text) > 0;
    }

    private static long logs(String text) {
        // Counts IncubationPlugin-tagged lines that start with the text; logged() is true when
        // this count is above zero.
        return ShadowLog.getLogsForTag("IncubationPlugin").stream().filter(log -> log.msg.startsWith(text)).count();
    }

    @Test
    public void aNewGameUserRegistersAndTheNextLaunchLogsIn() {
        RecordingPlugin recording = new RecordingPlugin(application);
        FlareIncubationSDK sdk = launch(recording);
        // Sent before sign-in; the only events request the test later sees holds LevelUp, so this
        // one is never sent.
        sdk.trackEvent("TooEarly");
        sdk.setGameUserId("game-1");
        // The repeated id still causes just one registration, as the assertion below checks.
        sdk.setGameUserId("game-1");
        String user = platformUser(recording);
        assertEquals(1, gateway.requests("register").size());
        assertEquals(user, sdk.getDebugInformation().platformUserId);
        // The credentials are cached under the game user id, and the next launch reads them to log
        // in instead of registering.
        UserCredentials stored = new FlareSDKCacheStorage(application, "IncubationPlugin").getCacheObjectForKey("game-1", UserCredentials.class);
        assertEquals(user, stored.getUser().getPlatformUserId());

        // This launch's attribute job runs too; it sends only if its sign-in was done by then.
        idleUntil(() -> logged("running scheduled userAttributesUpdate"));
        // Waits until every attribute send that started has finished with status 200, so the count
        // taken next does not change afterwards.
        idleUntil(() -> logs("Sending user attributes") == logs("finished userAttributesUpdate with status 200"));
        int earlier = gateway.requests("users/" + user + "/attributes").size();

        RecordingPlugin next = new RecordingPlugin(application);
        FlareIncubationSDK nextLaunch = launch(next);
        nextLaunch.setGameUserId("game-1");
        assertEquals(user, platformUser(next));
        // The second launch finds the cached credentials: one login and no further register
        // request.
        assertEquals(1, gateway.requests("login").size());
        assertEquals(1, gateway.requests("register").size());

        nextLaunch.trackEvent("LevelUp", "{\"level\": 4}");
        idleUntil(() -> gateway.requests("events").size() == 1);
        JsonObject event = gateway.requests("events").get(0).body.getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("LevelUp", event.getAsJsonObject("header").get("eventName").getAsString());
        assertEquals(4, event.getAsJsonObject("payload").get("level").getAsInt());
        assertEquals("1.1.1", event.get("appVersion").getAsString());
        assertNotNull(event.get("sessionId"));
        idleUntil(() -> logged("trackEvent onResponse, status: 200"));

        // The game user id and the user attributes go out together once the delay has passed.
        advance(3);
        // The "/attributes" fragment matches any user's attribute requests; the exact user path is
        // checked next.
        idleUntil(() -> gateway.requests("/attributes").size() > earlier);
        List<IncubationGateway.Request> attributes = gateway.requests("users/" + user + "/attributes");
        assertEquals(earlier + 1, attributes.size());
        String sent = attributes.get(earlier).body.toString();
        // The body is passed as the assertion message, so a failure shows what was sent.
        assertTrue(sent, sent.contains("{\"attribute\":\"gameUserId\",\"value\":\"game-1\"}") && sent.contains("\"client_version\""));
        idleUntil(() -> logs("finished userAttributesUpdate with status 200") == earlier + 1);
    }

    @Test
    public void keepAliveRunsInTheForegroundAndALongPauseStartsANewSession() throws Exception {
        RecordingPlugin recording = new RecordingPlugin(application);
        FlareIncubationSDK sdk = launch(recording);
        // A set-up, resumed activity puts the app in the foreground, which keep-alive needs.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        sdk.setGameUserId("game-2");
        platformUser(recording);

        // Once the 30-second keep-alive delay has passed, the first event sent is user_activity.
        advance(30);
        idleUntil(() -> gateway.requests("events").size() == 1);
        String firstSession = session(gateway.requests("events").get(0));
        assertEquals("user_activity", gateway.requests("events").get(0).body.getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonObject("header").get("eventName").getAsString());

        // Paused: no keep-alive. Back after more than a minute (the plugin reads the wall clock,
        // so the pause is dated back): a new login and session.
        activity.pause();
        advance(61);
        assertEquals(1, gateway.requests("events").size());
        for (FlareSDKPlugin plugin : sdk.availablePlugins) {
            if (plugin instanceof IncubationPlugin) {
                // Only the IncubationPlugin instance gets its private lastSuspend field set, 61
                // seconds before the current wall-clock time.
                Field lastSuspend = IncubationPlugin.class.getDeclaredField("lastSuspend");
                lastSuspend.setAccessible(true);
                lastSuspend.setLong(plugin, System.currentTimeMillis() - 61_000);
            }
        }
        activity.resume();
        // The resume after this long pause logs in again, and the next keep-alive carries a
        // different session id.
        idleUntil(() -> gateway.requests("login").size() == 1);
        advance(30);
        idleUntil(() -> gateway.requests("events").size() == 2);
        assertTrue(!firstSession.equals(session(gateway.requests("events").get(1))));
    }

    @Test
    public void receiptsWaitForThePlatformUserAndAreSentOnce() {
        RecordingPlugin recording = new RecordingPlugin(application);
        FlareIncubationSDK sdk = launch(recording);
        sdk.validateReceipt("USD", "{\"orderId\":\"1\"}", "signature");
        // No platform user exists yet, so the receipt is held back and nothing reaches the
        // gateway.
        assertTrue(gateway.requests("receipts/validate").isEmpty());

        sdk.setGameUserId("game-3");
        // After sign-in the held receipt goes out with the game user id and the store id gplay,
        // and the cachedReceipts entry ends as an empty list.
        idleUntil(() -> gateway.requests("receipts/validate").size() == 1);
        JsonElement receipt = gateway.requests("receipts/validate").get(0).body;
        assertEquals("game-3", receipt.getAsJsonObject().get("gameUserId").getAsString());
        assertEquals("gplay", receipt.getAsJsonObject().get("storeId").getAsString());
        assertEquals(Collections.emptyList(), new FlareSDKCacheStorage(application, "IncubationPlugin")
                .getCacheObjectForKey("cachedReceipts", List.class));
    }

    @Test
    public void aFailedAuthenticationIsRetriedButAClientErrorAborts() throws Exception {
        RecordingPlugin recording = new RecordingPlugin(application);
        FlareIncubationSDK sdk = launch(recording);
        int port = gateway.port();
        // Stopped before sign-in, so the register attempt fails and logs an error.
        gateway.stop();
        sdk.setGameUserId("game-4");
        idleUntil(() -> logged("Something wrong when trying to register"));
        // Restarted on the same port. After the 2-second retry delay the register succeeds, with
        // exactly one request reaching this gateway.
        gateway = new IncubationGateway(port);
        advance(2);
        platformUser(recording);
        assertEquals(1, gateway.requests("register").size());

        // The gateway lost its users: the stored credentials are refused, and that is final.
        gateway.stop();
        // A new gateway on the same port knows no users, so the login with the cached credentials
        // is refused.
        gateway = new IncubationGateway(port);
        RecordingPlugin next = new RecordingPlugin(application);
        launch(next).setGameUserId("game-4");
        idleUntil(() -> gateway.requests("login").size() == 1);
        // Ten seconds cover five retry delays, yet the login count stays at one.
        advance(10);
        assertEquals(1, gateway.requests("login").size());
        assertTrue(next.calls.stream().noneMatch(call -> call.startsWith("platformUser ")));
    }
}
