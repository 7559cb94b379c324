package com.qualetra.sdk.util;

/**
 * Use this class if you want to instantiate a logger per class. The tag passed
 * in the constructor is used for every call to the Logger.
 *
 */
public class LoggerInstance {
    /**
     * The tag is fixed at construction.
     */
    private String logTag = "";

    /**
     * The tag is stored as given. Filtering and printers stay global, because every call goes
     * through the static Logger.
     */
    public LoggerInstance(String tag) {
        logTag = tag;
    }

    public void debug(String message) {
        Logger.debug(logTag, message);
    }

    public void debug(String message, Throwable t) {
        Logger.debug(logTag, message, t);
    }

    public void info(String message) {
        Logger.info(logTag, message);
    }

    public void info(String message, Throwable t) {
        Logger.info(logTag, message, t);
    }

    public void warn(String message) {
        Logger.warn(logTag, message);
    }

    public void warn(String message, Throwable t) {
        Logger.warn(logTag, message, t);
    }

    public void error(String message) {
        Logger.error(logTag, message);
    }

    public void error(String message, Throwable t) {
        Logger.error(logTag, message, t);
    }

}
