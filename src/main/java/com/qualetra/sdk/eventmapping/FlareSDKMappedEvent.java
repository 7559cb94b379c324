/*
 * Immutable pair of an outgoing event name and its payload. The package-private constructor means
 * only classes in this package can create one.
 */
package com.qualetra.sdk.eventmapping;

import java.util.Map;

/**
 * An event as a plugin sends it, after mapping.
 */
public class FlareSDKMappedEvent {

    private final String name;
    private final Map<String, Object> payload;

    FlareSDKMappedEvent(String name, Map<String, Object> payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
