// Stand-in: a listener of the Brightcove player SDK's events.
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
