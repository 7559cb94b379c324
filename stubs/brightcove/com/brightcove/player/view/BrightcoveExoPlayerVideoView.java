// Stand-in: the Brightcove player's video view, a renderer. Once started it plays the video it was
// given while the view is on screen: first VIDEO_SIZE_KNOWN with the view's size, then PROGRESS
// with the playhead (ms) every 250 ms, and COMPLETED when the playhead reaches the video's
// duration. It draws nothing.
package com.brightcove.player.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

public class BrightcoveExoPlayerVideoView extends FrameLayout {
    private static final int FRAME_MS = 250;

    private final EventEmitter eventEmitter = new EventEmitterImpl();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Video video;
    private int playhead;
    private boolean sizeKnown;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (isShown()) {
                if (!sizeKnown) {
                    sizeKnown = true;
                    Map<String, Object> size = new HashMap<>();
                    size.put("width", getWidth());
                    size.put("height", getHeight());
                    eventEmitter.emit(EventType.VIDEO_SIZE_KNOWN, size);
                }
                int duration = video.getIntegerProperty(Video.Fields.DURATION);
                playhead = Math.min(playhead + FRAME_MS, duration);
                Map<String, Object> progress = new HashMap<>();
                progress.put(Event.PLAYHEAD_POSITION, playhead);
                progress.put("duration", duration);
                if (playhead >= duration) {
                    eventEmitter.emit(EventType.COMPLETED, progress);
                    return;
                }
                eventEmitter.emit(EventType.PROGRESS, progress);
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * Ignores the controller, so no playback controls appear, unlike the SDK's view, which
     * attaches them.
     */
    public void setMediaController(MediaController controller) {
    }

    /**
     * Replaces any earlier video, where the SDK's view appends each video to its playlist.
     */
    public void add(Video video) {
        this.video = video;
    }

    public void start() {
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(frame);
    }
}
