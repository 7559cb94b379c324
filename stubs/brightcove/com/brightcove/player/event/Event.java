// Stand-in: an event of the Brightcove player SDK, a type with properties.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public static final String PLAYHEAD_POSITION = "playheadPosition";

    public final Map<String, Object> properties;
    private final String type;
    boolean stopped;

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties != null ? properties : new HashMap<String, Object>();
    }

    public String getType() {
        return type;
    }

    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void preventDefault() {
    }

    /** Listeners registered after the current one do not get this event. */
    public void stopPropagation() {
        stopped = true;
    }
}
