/*
 * Plays catalog videos through the BrightcovePlugin built from the app's config. A local
 * HttpServer serves a three-video catalog and an endcard image, and the catalog location is passed
 * in through Catalog.LOCATION_PROPERTY. Each test starts playback, waits for the intent the plugin
 * starts, and drives BrightcovePlayerActivity with an ActivityController while advancing the main
 * looper in 50 ms steps. Results are read from the feedback lines logged under MessageApiClient
 * and from the delivery ids the close callbacks put into closed.
 */
package com.qualetra.sdk.brightcoveplugin;

import static com.selrarix.gameframework.GameActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brightcove.player.edge.Catalog;
import com.qualetra.monsterio.R;
import com.qualetra.sdk.FlareSDKBuilder;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.useragreement.UserAgreement;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BrightcoveTest {

    /**
     * v1 lasts 2000 ms, in landscape with the close button at the bottom right, and v2 lasts 1000
     * ms in portrait with the button at the top left. v3 has no custom_fields and fails to start.
     */
    private static final String CATALOG = "{\"videos\": [{\"id\": \"v1\", \"duration\": 2000, \"custom_fields\": "
            + "{\"interface_orientation\": \"Landscape\", \"close_button_position\": \"BottomRight\", \"loadingcancelbuttondelay\": \"1\"}}, "
            + "{\"id\": \"v2\", \"duration\": 1000, \"custom_fields\": {\"interface_orientation\": \"Portrait\", \"close_button_position\": \"TopLeft\", \"loadingcancelbuttondelay\": \"1\"}}, "
            + "{\"id\": \"v3\", \"duration\": 1000}]}";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Counts catalog fetches, to tell a reused preload from a fresh load.
     */
    private final AtomicInteger catalogRequests = new AtomicInteger();
    /**
     * Delivery ids in the order their close callbacks ran.
     */
    private final List<String> closed = new ArrayList<>();
    private HttpServer server;
    private IBrightcovePlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Frames come only as the test advances the clock; the user agreement was accepted earlier.
        ShadowChoreographer.setPaused(true);
        PreferenceManager.getDefaultSharedPreferences(application).edit().putInt(UserAgreement.KEY_USER_AGREEMENT_ACCEPTED_VERSION, 1).commit();
        UserAgreement.checkUserAgreement(application);
        // The path is relative to the working directory, so the test must run from the module
        // root.
        byte[] endcard = Files.readAllBytes(Paths.get("src/main/res/drawable/splash.png"));
        // Port 0 on the loopback address takes a free port, which base() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/catalog.json", exchange -> {
            catalogRequests.incrementAndGet();
            byte[] body = CATALOG.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/endcard.png", exchange -> {
            exchange.sendResponseHeaders(200, endcard.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(endcard);
            }
        });
        server.start();
        System.setProperty(Catalog.LOCATION_PROPERTY, base() + "/catalog.json");
        // The catalog property is set before the SDK and its plugin are built.
        plugin = new FlareSDKBuilder(application, FlareSDKConfigReader.readConfig(application)).build().getPlugins().getBrightcovePlugin();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private BrightcovePluginParams params(String videoId, String deliveryId) {
        BrightcovePluginParams params = new BrightcovePluginParams();
        params.videoId = videoId;
        params.deliveryId = deliveryId;
        return params;
    }

    private void play(BrightcovePluginParams params) {
        plugin.playVideo(params, () -> closed.add(params.deliveryId));
    }

    /** The player screen the plugin asked for, once the catalog has answered. */
    private ActivityController<BrightcovePlayerActivity> player() {
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent from the queue, so only one poll sees it.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
        assertEquals(BrightcovePlayerActivity.class.getName(), started[0].getComponent().getClassName());
        // Not yet created, so each test chooses setup() or its own lifecycle steps.
        return Robolectric.buildActivity(BrightcovePlayerActivity.class, started[0]);
    }

    /**
     * Reads BrightcovePlugin's private video field by reflection; non-null means a preload
     * finished. A reflection failure becomes a test failure.
     */
    private boolean preloaded() {
        try {
            Field video = BrightcovePlugin.class.getDeclaredField("video");
            video.setAccessible(true);
            return video.get(plugin) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Advances the clock in small steps, so work that posts itself again keeps running. */
    private static void advance(long ms) {
        // Runs ceil(ms / 50) steps: 250 gives 5 steps, and 70 gives 2 steps, or 100 ms in all.
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static long feedback(String text) {
        // Matches by substring, so a prefix of the line is enough. Counts of 1 show that a
        // feedback was sent exactly once.
        return ShadowLog.getLogsForTag("MessageApiClient").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void aPreloadedVideoPlaysToItsEndcardWhoseActionClosesThePlayer() {
        BrightcovePluginParams params = params("v1", "d1");
        params.endcardUrl = base() + "/endcard.png";
        params.actionUrl = "https://monsterio.example/offer";
        // A close button delay of 500 ms.
        params.closeButtonDelay = 500;
        plugin.checkForPreload(params);
        idleUntil(this::preloaded);
        play(params);
        ActivityController<BrightcovePlayerActivity> controller = player().setup();
        BrightcovePlayerActivity activity = controller.get();
        // Only one catalog request was made, so the play reused the preloaded video.
        assertEquals(1, catalogRequests.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Back does nothing until the close button shows.
        advance(250);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        View close = activity.findViewById(R.id.closeButton);
        assertEquals(0f, close.getAlpha(), 0);
        // Now 1000 ms have passed, beyond the 500 ms delay: progress is above 500 and the button
        // shows at CLOSEBUTTON_ALPHA.
        advance(750);
        assertTrue(((ProgressBar) activity.findViewById(R.id.videoProgress)).getProgress() > 500);
        assertEquals(BrightcovePlayerActivity.CLOSEBUTTON_ALPHA, close.getAlpha(), 0);
        // The button sits in the corner the video names, at its own size.
        View screen = (View) close.getParent();
        // BottomRight in v1's custom fields puts the button's top-left corner in the lower-right
        // quarter of its parent.
        assertTrue(close.getTop() > screen.getHeight() / 2 && close.getLeft() > screen.getWidth() / 2);
        assertEquals(1, feedback("Sending video_started feedback for inapp d1"));

        // At the end the endcard fades in; tapping it opens the action and closes the player.
        ImageView endcard = activity.findViewById(R.id.splashscreenImage);
        // The endcard is fetched from the test server, so the test waits until it is set on the
        // image.
        idleUntil(() -> endcard.getDrawable() != null);
        // 1500 ms more covers the rest of the 2000 ms video and the endcard fade.
        advance(1500);
        assertEquals(1f, endcard.getAlpha(), 0);
        endcard.performClick();
        assertEquals("https://monsterio.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        // The reported watchtime of 2000 equals v1's duration.
        assertEquals(1, feedback("Sending video_action_selected feedback for inapp d1 (loadTime: 0, reason: null, timing: finished, watchtime: 2000)"));
        // The stop that follows a closing action is not reported as a suspension.
        controller.pause().stop().destroy();
        assertEquals(0, feedback("Sending video_closed"));
        // The close callback ran exactly once.
        assertEquals(List.of("d1"), closed);
    }

    @Test
    public void missingAndUnknownVideosCloseAtOnce() {
        // The first call has no videoId; the second names a video that the catalog lacks, which is
        // reported as video_not_found.
        plugin.playVideo("{\"deliveryId\": \"d0\"}", () -> closed.add("d0"));
        plugin.playVideo("{\"videoId\": \"nope\", \"deliveryId\": \"d2\"}", () -> closed.add("d2"));
        idleUntil(() -> closed.size() == 2);
        assertEquals(List.of("d0", "d2"), closed);
        // Both plays are served by a single catalog fetch.
        assertEquals(1, catalogRequests.get());
        assertEquals(1, feedback("Sending video_failed_to_start feedback for inapp d2 (loadTime: 0, reason: video_not_found"));
        // A video without its custom fields fails to start the same way.
        plugin.playVideo("{\"videoId\": \"v3\", \"deliveryId\": \"d5\"}", () -> closed.add("d5"));
        idleUntil(() -> closed.size() == 3);
        assertEquals(1, feedback("Sending video_failed_to_start feedback for inapp d5 (loadTime: 0, reason: video_not_found"));
        // No player activity was started for any of the three.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void aPlayOfAnotherVideoThanThePreloadedOneLoadsIt() {
        // v1 is preloaded, but v2 is played: the catalog is fetched again and v2's portrait
        // orientation applies.
        plugin.checkForPreload(params("v1", "d6"));
        idleUntil(this::preloaded);
        play(params("v2", "d7"));
        ActivityController<BrightcovePlayerActivity> controller = player().setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        assertEquals(2, catalogRequests.get());
        controller.pause().stop().destroy();
    }

    @Test
    public void aStalledLoadOffersCancelAndAutoCloseEndsThePlayer() {
        play(params("v1", "d3"));
        // Not on screen, the player makes no progress: after the delay the user may cancel.
        ActivityController<BrightcovePlayerActivity> stalled = player().create().start().resume();
        Button cancel = stalled.get().findViewById(R.id.cancelLoadingButton);
        assertEquals(View.GONE, cancel.getVisibility());
        // After 1000 ms of no progress the cancel button becomes visible.
        advance(1000);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancelling finishes the player and reports timeout_while_loading_video.
        cancel.performClick();
        assertTrue(stalled.get().isFinishing());
        assertEquals(1, feedback("Sending video_failed_to_start feedback for inapp d3 (loadTime: 0, reason: timeout_while_loading_video"));
        stalled.pause().stop().destroy();

        BrightcovePluginParams params = params("v1", "d4");
        // With autoClose the player finishes itself when the video ends, and the timing is
        // reported as automatically.
        params.autoClose = true;
        play(params);
        ActivityController<BrightcovePlayerActivity> controller = player().setup();
        // Without an action URL a tap on the playing video does nothing.
        advance(500);
        controller.get().findViewById(R.id.splashscreenImage).performClick();
        assertFalse(controller.get().isFinishing());
        // Together with the earlier 500 ms this makes 2500 ms, more than the 2000 ms video.
        advance(2000);
        assertTrue(controller.get().isFinishing());
        assertEquals(1, feedback("Sending video_closed feedback for inapp d4 (loadTime: 0, reason: null, timing: automatically, watchtime: 2000)"));
        controller.pause().stop().destroy();
        assertEquals(List.of("d3", "d4"), closed);
    }
}
