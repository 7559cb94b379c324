package com.qualetra.sdk.util;

/**
 * Log levels from the most to the least verbose. A message is printed when its level is not
 * declared before the configured one, so UNDEFINED prints nothing.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    UNDEFINED
}
