package com.qualetra.sdk.eventmapping;

/**
 * The event has no entry in the config's "events" section.
 */
public class UnmappedEventException extends Exception {
    public UnmappedEventException(String eventName) {
        super(eventName);
    }
}
