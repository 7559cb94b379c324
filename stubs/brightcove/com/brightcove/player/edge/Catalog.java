// Stand-in: the Brightcove catalog, the video service of an account. Its videos are read from the
// location the system property brightcove.catalog names, a JSON file or a (loopback) URL:
// {"videos": [{"id": "...", "duration": <ms>, "custom_fields": {...}}, ...]}. A video found goes to
// the listener on the main thread; an unknown id, or a catalog that cannot be read, is an ERROR
// event on the emitter.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Catalog {
    public static final String LOCATION_PROPERTY = "brightcove.catalog";

    private static class Videos {
        List<Map<String, Object>> videos;
    }

    private final EventEmitter eventEmitter;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public Catalog(EventEmitter eventEmitter, String accountId, String policy) {
        this.eventEmitter = eventEmitter;
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, Object> found = find(videoId);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            listener.onVideo(new Video(found));
                        } else {
                            eventEmitter.emit(EventType.ERROR, Collections.<String, Object>singletonMap("error", "video not found: " + videoId));
                        }
                    }
                });
            }
        }).start();
    }

    private static Map<String, Object> find(String videoId) {
        String location = System.getProperty(LOCATION_PROPERTY, "");
        try (InputStream in = location.startsWith("http") ? new URL(location).openStream() : new java.io.FileInputStream(new File(location))) {
            Videos catalog = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Videos.class);
            for (Map<String, Object> video : catalog.videos) {
                if (videoId.equals(video.get("id"))) {
                    return video;
                }
            }
        } catch (Exception e) {
            // An unreadable catalog has no videos.
        }
        return null;
    }
}
