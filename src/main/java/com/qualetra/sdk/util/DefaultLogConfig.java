package com.qualetra.sdk.util;

/**
 * The same level for every tag: DEBUG in debug builds and INFO in release builds until a level is
 * set, which then applies to both.
 */
public class DefaultLogConfig implements ILogConfig {

    private LogLevel debugLevel = LogLevel.DEBUG;
    private LogLevel releaseLevel = LogLevel.INFO;

    @Override
    public LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String tag) {
        return buildConfigLevel == BuildConfigLevel.DEBUG ? debugLevel : releaseLevel;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        debugLevel = logLevel;
        releaseLevel = logLevel;
    }
}
