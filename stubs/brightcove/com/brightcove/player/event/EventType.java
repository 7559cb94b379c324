// Stand-in: the Brightcove player SDK's event types that the plugin listens to.
package com.brightcove.player.event;

public class EventType {
    public static final String COMPLETED = "completed";
    public static final String ERROR = "error";
    public static final String PROGRESS = "progress";
    public static final String SET_VIDEO_STILL = "setVideoStill";
    public static final String VIDEO_SIZE_KNOWN = "videoSizeKnown";
}
