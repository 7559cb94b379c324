/*
 * Checks that Logger passes a LoggerInstance's messages only to printers at or above the
 * configured level, once each, and that removing a printer by name stops it. Recorder subclasses
 * LogcatPrinter but collects lines instead of writing them, so they can be compared. The plain
 * LogcatPrinter added alongside it writes to ShadowLog.
 */
package com.qualetra.sdk.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static class Recorder extends LogcatPrinter {
        final List<String> lines = new ArrayList<>();

        Recorder() {
            // Every Recorder gets this name, which removePrinter later targets.
            setName("Recorder");
        }

        @Override
        public void info(String tag, String message) {
            lines.add("info " + tag + " " + message);
        }

        @Override
        public void warn(String tag, String message) {
            lines.add("warn " + tag + " " + message);
        }

        @Override
        public void error(String tag, String message, Throwable t) {
            lines.add("error " + tag + " " + message + " " + t.getMessage());
        }
    }

    @Test
    public void printersGetTheMessagesAtOrAboveTheLevelOnce() {
        DefaultLogConfig config = new DefaultLogConfig();
        config.setLogLevel(LogLevel.WARN);
        Logger.setLogConfig(config);
        Logger.addPrinter(new LogcatPrinter());
        Recorder recorder = new Recorder();
        Logger.addPrinter(recorder);
        // A second printer with the same name; the first recorder still gets each message only
        // once.
        Logger.addPrinter(new Recorder());
        // Drops earlier log lines so the count below covers only this test's messages.
        ShadowLog.clear();

        LoggerInstance log = new LoggerInstance("Monsters");
        log.info("hidden");
        log.warn("shown");
        log.error("failed", new RuntimeException("boom"));
        // After removal the recorder misses the last warn, while logcat still gets it: warn, error
        // and warn make three lines.
        Logger.removePrinter("Recorder");
        log.warn("after removal");

        assertEquals(Arrays.asList("warn Monsters shown", "error Monsters failed boom"), recorder.lines);
        assertEquals(3, ShadowLog.getLogsForTag("Monsters").size());
        // The info message is filtered at WARN, so the first logcat line is the warn.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Monsters").get(0).type);
    }
}
