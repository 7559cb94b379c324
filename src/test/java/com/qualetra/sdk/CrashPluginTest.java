/*
 * Checks the crash reporting plugin built on the HockeyApp crash manager. A crash on another
 * thread is saved with its user and a UTC time, the next launch restores that user, and the
 * configured HockeyApp log level is applied. launch builds the SDK from a config and uses
 * reflection to read the listener the plugin registered from its private field. The tests change
 * the default time zone and uncaught-exception handler, and both are restored after each test.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.crashplugin.CrashPlugin;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.utils.HockeyLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CrashPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();
    /**
     * Kept so restore() can put the system's handler back after each test's no-op handler.
     */
    private final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
    private IFlareSDK sdk;

    /** The system's crash handler ends the process; here it only takes the crash. */
    @Before
    public void takeCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> { });
    }

    @After
    public void restore() {
        TimeZone.setDefault(timeZone);
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
    }

    /** A launch with this config; returns the listener the crash plugin registers with HockeyApp. */
    private CrashManagerListener launch(String config) throws Exception {
        sdk = new FlareSDKBuilder(application, config).build();
        // Looks through every plugin the SDK loaded. A config without the crash plugin ends in an
        // AssertionError.
        for (FlareSDKPlugin plugin : ((FlareSDK) sdk).availablePlugins) {
            if (plugin instanceof CrashPlugin) {
                Field field = CrashPlugin.class.getDeclaredField("crashManagerListener");
                field.setAccessible(true);
                return (CrashManagerListener) field.get(plugin);
            }
        }
        throw new AssertionError("CrashPlugin not loaded");
    }

    private static String hockeyLogLevel(String level) {
        // A minimal config that enables only the crash plugin, with the given log level.
        return "{\"plugins\": {\"CrashPlugin\": {\"appId\": \"0123456789abcdef0123456789abcdef\", \"hockeyLogLevel\": \"" + level + "\"}}}";
    }

    /** What HockeyApp saved of a crash, by the ending of its file's name. */
    private String saved(String ending) throws Exception {
        File[] files = application.getFilesDir().listFiles((dir, name) -> name.endsWith(ending));
        // Exactly one file must match, and if not, the failure message lists the whole files
        // directory.
        assertEquals(Arrays.toString(application.getFilesDir().list()), 1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aCrashIsSavedWithItsUserAndUtcTimeForTheNextLaunch() throws Exception {
        // A zone ahead of UTC makes local time differ from the UTC time the contact file must
        // hold.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        launch(FlareSDKConfigReader.readConfig(application));
        // A resume registers the crash manager, which from then on saves what crashes.
        Robolectric.buildActivity(Activity.class).setup();
        // The user is set after the crash manager is running, so the saved crash must carry it.
        sdk.setPlatformUser("player-1", "password");

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("a monster got loose");
        });
        crashing.start();
        // join returns only after the thread has died, by which point the handlers have saved the
        // crash.
        crashing.join();
        assertTrue(saved(".stacktrace").contains("a monster got loose"));
        assertEquals("player-1", saved(".user"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String contact = saved(".contact");
        // The contact file must start with the current UTC time to the minute and end with Z, the
        // UTC marker.
        assertTrue(contact, contact.startsWith(utc.format(new Date())) && contact.endsWith("Z"));

        // The next launch knows the user before anyone sets it.
        assertEquals("player-1", launch(FlareSDKConfigReader.readConfig(application)).getUserID());
    }

    @Test
    public void hockeyLogLevelsFollowTheConfigAndOthersGiveErrorsOnly() throws Exception {
        // "debug" maps to Log.DEBUG and "warning" to Log.WARN.
        launch(hockeyLogLevel("debug"));
        assertEquals(Log.DEBUG, HockeyLog.getLogLevel());
        launch(hockeyLogLevel("warning"));
        assertEquals(Log.WARN, HockeyLog.getLogLevel());
        // Unknown levels, "info" among them, give errors only.
        launch(hockeyLogLevel("info"));
        assertEquals(Log.ERROR, HockeyLog.getLogLevel());
    }
}
