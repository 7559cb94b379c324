// Stand-in: the Brightcove player SDK's event bus. Events go to the listeners of their type, in
// the order they registered, on the emitting thread; a request is answered at once.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners are called in registration order on the emitting thread; off(eventName, listenerId)
 * ignores the event name and drops the id alone, unlike the SDK, which removes the listener from
 * that event type's list.
 */
public class EventEmitterImpl implements EventEmitter {
    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final Map<Integer, EventListener> listeners = new LinkedHashMap<>();
    private int nextId = 1;
    private boolean enabled = true;

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void emit(String eventName) {
        emit(eventName, null);
    }

    @Override
    public synchronized void emit(String eventName, Map<String, Object> properties) {
        if (!enabled) {
            return;
        }
        Event event = new Event(eventName, properties);
        List<Integer> ids = new ArrayList<>(types.keySet());
        for (Integer id : ids) {
            if (eventName.equals(types.get(id)) && !event.stopped) {
                listeners.get(id).processEvent(event);
            }
        }
    }

    @Override
    public synchronized void off() {
        types.clear();
        listeners.clear();
    }

    @Override
    public synchronized void off(String eventName, int listenerId) {
        types.remove(listenerId);
        listeners.remove(listenerId);
    }

    @Override
    public synchronized int on(String eventName, EventListener listener) {
        int id = nextId++;
        types.put(id, eventName);
        listeners.put(id, listener);
        return id;
    }

    @Override
    public void request(String eventName, EventListener listener) {
        request(eventName, null, listener);
    }

    @Override
    public void request(String eventName, Map<String, Object> properties, EventListener listener) {
        listener.processEvent(new Event(eventName, properties));
    }

    @Override
    public void respond(Event event) {
        emit(event.getType(), event.properties);
    }

    @Override
    public void respond(Map<String, Object> data) {
        emit(String.valueOf(data.get("type")), data);
    }
}
