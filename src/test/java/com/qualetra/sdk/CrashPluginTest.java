package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.selrarix.gameframework.GameActivityTest.idleUntil;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.crashplugin.CrashPlugin;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.utils.HockeyLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CrashPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();
    private IFlareSDK sdk;

    @After
    public void restore() {
        TimeZone.setDefault(timeZone);
    }

    /** A launch with the crash plugin configured; returns the listener it registers with HockeyApp. */
    private CrashManagerListener launch(String hockeyLogLevel) throws Exception {
        sdk = new FlareSDKBuilder(application, "{\"plugins\": {\"CrashPlugin\": {\"appId\": "
                + "\"0123456789abcdef0123456789abcdef\", \"hockeyLogLevel\": \"" + hockeyLogLevel + "\"}}}").build();
        for (FlareSDKPlugin plugin : ((FlareSDK) sdk).availablePlugins) {
            if (plugin instanceof CrashPlugin) {
                Field field = CrashPlugin.class.getDeclaredField("crashManagerListener");
                field.setAccessible(true);
                return (CrashManagerListener) field.get(plugin);
            }
        }
        throw new AssertionError("CrashPlugin not loaded");
    }

    private static long lookups() {
        return ShadowLog.getLogsForTag("HockeyApp").stream().filter(log -> log.msg.startsWith("Looking for exceptions")).count();
    }

    @Test
    public void crashReportsKnowTheUserAcrossLaunchesAndTheTimeInUtc() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        launch("debug");
        assertEquals(Log.DEBUG, HockeyLog.getLogLevel());
        // Each resume registers the crash manager, which looks for reports.
        ShadowLog.clear();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().resume();
        idleUntil(() -> lookups() >= 2);
        assertEquals(2, lookups());
        sdk.setPlatformUser("player-1", "password");

        // The next launch knows the user before anyone sets it.
        CrashManagerListener next = launch("warning");
        assertEquals("player-1", next.getUserID());
        assertEquals(Log.WARN, HockeyLog.getLogLevel());

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String contact = next.getContact();
        assertTrue(contact, contact.startsWith(utc.format(new Date())) && contact.endsWith("Z"));

        // Unknown levels, "info" among them, give errors only.
        launch("info");
        assertEquals(Log.ERROR, HockeyLog.getLogLevel());
    }
}
