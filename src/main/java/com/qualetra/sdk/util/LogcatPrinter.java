/*
 * Implements ILogPrinter by sending each level, with or without a throwable, to the matching
 * android.util.Log call with the caller's tag unchanged.
 */
package com.qualetra.sdk.util;

import android.util.Log;

public class LogcatPrinter implements ILogPrinter {
    /**
     * Defaults to Logcat. Logger.addPrinter ignores a printer whose name is already registered, so
     * a second instance is dropped unless setName changes its name first.
     */
    private String name = "Logcat";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void debug(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void info(String tag, String message, Throwable t) {
        Log.i(tag, message, t);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
