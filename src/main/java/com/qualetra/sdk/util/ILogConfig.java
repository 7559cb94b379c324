package com.qualetra.sdk.util;

/**
 * Tells the Logger which level applies to a tag, for debug and for release builds.
 */
public interface ILogConfig {

    enum BuildConfigLevel {
        DEBUG,
        RELEASE
    }

    LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String tag);

    void setLogLevel(LogLevel logLevel);
}
