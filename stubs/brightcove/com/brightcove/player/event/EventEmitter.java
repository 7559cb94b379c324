// Stand-in: the Brightcove player SDK's event bus.
package com.brightcove.player.event;

import java.util.Map;

public interface EventEmitter {
    void disable();

    void emit(String eventName);

    void emit(String eventName, Map<String, Object> properties);

    void enable();

    void off();

    void off(String eventName, int listenerId);

    int on(String eventName, EventListener listener);

    void request(String eventName, EventListener listener);

    void request(String eventName, Map<String, Object> properties, EventListener listener);

    void respond(Event event);

    void respond(Map<String, Object> data);
}
