/*
 * Keeps one static list of printers and one log configuration. Each level method asks the
 * configuration whether the tag allows that level, then passes the message to every registered
 * printer in insertion order. init chooses whether debug or release levels are looked up. A
 * default configuration is created on first use if none was set.
 */
package com.qualetra.sdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class for global logging. Global logging is done by
 * passing a tag as the first parameter for every log call. The global singleton printer
 * list of 'Printers' are called with the log message and the log level is checked.
 * Each tag can set a different level for debug and release mode, enabled by the
 * @init call.
 *
 */
public final class Logger {
    /**
     * Printer names are unique in this list, because addPrinter enforces it.
     */
    private static List<ILogPrinter> printers = new ArrayList<>();
    private static ILogConfig config = null;
    /**
     * Stays false until init is called, so release levels apply by default.
     */
    private static Boolean isDebug = false;

    private Logger() {

    }

    public static void debug(String tag, String message) {
        if(shouldLogLevel(LogLevel.DEBUG, tag)) {
            for(ILogPrinter printer : printers) {
                printer.debug(tag, message);
            }
        }
    }

    public static void debug(String tag, String message, Throwable t) {
        if(shouldLogLevel(LogLevel.DEBUG, tag)) {
            for(ILogPrinter printer : printers) {
                printer.debug(tag, message, t);
            }
        }
    }

    public static void info(String tag, String message) {
        if(shouldLogLevel(LogLevel.INFO, tag)) {
            for(ILogPrinter printer : printers) {
                printer.info(tag, message);
            }
        }
    }

    public static void info(String tag, String message, Throwable t) {
        if(shouldLogLevel(LogLevel.INFO, tag)) {
            for(ILogPrinter printer : printers) {
                printer.info(tag, message, t);
            }
        }
    }

    public static void warn(String tag, String message) {
        if(shouldLogLevel(LogLevel.WARN, tag)) {
            for(ILogPrinter printer : printers) {
                printer.warn(tag, message);
            }
        }
    }

    public static void warn(String tag, String message, Throwable t) {
        if(shouldLogLevel(LogLevel.WARN, tag)) {
            for(ILogPrinter printer : printers) {
                printer.warn(tag, message, t);
            }
        }
    }

    public static void error(String tag, String message) {
        if(shouldLogLevel(LogLevel.ERROR, tag)) {
            for(ILogPrinter printer : printers) {
                printer.error(tag, message);
            }
        }
    }

    public static void error(String tag, String message, Throwable t) {
        if(shouldLogLevel(LogLevel.ERROR, tag)) {
            for(ILogPrinter printer : printers) {
                printer.error(tag, message, t);
            }
        }
    }

    public static void setLogConfig(ILogConfig logConfig) {
        // Passing null makes the next log call install a fresh DefaultLogConfig.
        config = logConfig;
    }

    public static ILogConfig getLogConfig() {
        return config;
    }

    public static void addPrinter(ILogPrinter newPrinter) {
        // A name match rejects the printer even if it is a different object, so the contains check
        // below only stops an equal printer that has another name.
        if(containsPrinterWithName(newPrinter.getName())) {
            return;
        }
        if(!printers.contains(newPrinter)) {
            printers.add(newPrinter);
        }
    }

    private static boolean containsPrinterWithName(String name) {
        for(int i = 0 ; i < printers.size() ; ++i) {
            if(name.equals(printers.get(i).getName())) {
                return true;
            }
        }
        return false;
    }

    public static void removePrinter(ILogPrinter printer) {
        if(printers.contains(printer)) {
            printers.remove(printer);
        }
    }

    public static void removePrinter(String name) {
        for(int i = 0 ; i < printers.size() ; ++i) {
            if(printers.get(i).getName().equals(name)) {
                removePrinter(printers.get(i));
                // Stops after the first match because removal shifts the list; names are unique,
                // so there is no second match to miss.
                break;
            }
        }
    }

    public static void init(Boolean isDebugBuild) {
        isDebug = isDebugBuild;
    }

    private static ILogConfig.BuildConfigLevel getBuildConfigLevel() {
        if(isDebug) {
            return ILogConfig.BuildConfigLevel.DEBUG;
        } else {
            return ILogConfig.BuildConfigLevel.RELEASE;
        }
    }

    private static boolean shouldLogLevel(LogLevel level, String tag) {
        if(config == null) {
            // Created lazily so logging works without a prior setLogConfig call; the instance is
            // kept for later calls.
            config = new DefaultLogConfig();
        }
        LogLevel configuredLogLevel = config.getLogLevel(getBuildConfigLevel(), tag);
        // A message passes when the tag's configured level comes at or before its own level in
        // LogLevel's declaration order; for example, with WARN configured, info prints only if
        // WARN.ordinal() <= INFO.ordinal().
        return configuredLogLevel.ordinal() <= level.ordinal();
    }
}
