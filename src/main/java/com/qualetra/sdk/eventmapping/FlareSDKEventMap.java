package com.qualetra.sdk.eventmapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a tracked event by the config's "events" section: the event takes the configured name, and
 * a configured payload names each outgoing parameter after the incoming one it takes its value
 * from. Without a configured name or payload the event keeps its own.
 */
public class FlareSDKEventMap {

    private final FlareSDKEventMapping mapping;

    public FlareSDKEventMap(Map<String, Object> eventsConfig) {
        mapping = new FlareSDKEventMapping(eventsConfig);
    }

    public FlareSDKMappedEvent getMappedEvent(String eventName, Map<String, Object> parameters) throws UnmappedEventException {
        FlareSDKEventMapping.FlareSDKEventSettings settings = mapping.getEventSettings(eventName);
        if (settings == null) {
            throw new UnmappedEventException(eventName);
        }

        String name = settings.hasName() ? settings.getName() : eventName;
        Map<String, Object> payload = parameters;
        if (settings.hasPayload()) {
            payload = new HashMap<>();
            for (Map.Entry<String, String> entry : settings.getPayload().entrySet()) {
                if (parameters != null && parameters.containsKey(entry.getValue())) {
                    payload.put(entry.getKey(), parameters.get(entry.getValue()));
                }
            }
        }
        return new FlareSDKMappedEvent(name, payload);
    }
}
