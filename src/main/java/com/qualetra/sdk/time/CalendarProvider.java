package com.qualetra.sdk.time;

import java.util.Date;

/**
 * The current time for the SDK.
 */
public class CalendarProvider {
    public static Date now() {
        return new Date();
    }
}
