// Stand-in: the Brightcove catalog, the video service of an account.
package com.brightcove.player.edge;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;

public class Catalog {
    private final EventEmitter eventEmitter;

    public Catalog(EventEmitter eventEmitter, String accountId, String policy) {
        this.eventEmitter = eventEmitter;
    }

    public void findVideoByID(String videoId, VideoListener listener) {
        eventEmitter.emit(EventType.ERROR);
    }
}
