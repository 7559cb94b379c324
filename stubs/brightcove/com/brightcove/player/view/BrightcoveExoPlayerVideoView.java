// Stand-in: the Brightcove player's video view, a renderer.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.Video;

public class BrightcoveExoPlayerVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitterImpl();
    private Video video;

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void setMediaController(MediaController controller) {
    }

    public void add(Video video) {
        this.video = video;
    }

    public void start() {
    }
}
