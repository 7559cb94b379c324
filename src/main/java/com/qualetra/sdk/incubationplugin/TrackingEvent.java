package com.qualetra.sdk.incubationplugin;

import java.util.Map;

/**
 * One event as the incubation gateway receives it; the field names are the JSON keys.
 */
public class TrackingEvent {
    private String type;
    private String sessionId;
    private String appVersion;
    private Map<String, Object> header;
    private Map<String, Object> payload;

    public TrackingEvent(String type, String sessionId, String appVersion, Map<String, Object> header, Map<String, Object> payload) {
        this.type = type;
        this.sessionId = sessionId;
        this.appVersion = appVersion;
        this.header = header;
        this.payload = payload;
    }
}
