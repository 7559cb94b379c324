/*
 * Contract for starting Brightcove video playback and preload checks, each taking either a raw
 * params string or a BrightcovePluginParams object.
 */
package com.qualetra.sdk.brightcoveplugin;

public interface IBrightcovePlugin {
    /**
     * Passed to the playVideo overloads that want to hear when the video window closes.
     */
    interface IBrightcoveListener {
        public void onWindowClosed();
    }

    void checkForPreload(String params);
    void playVideo(String params);

    void checkForPreload(BrightcovePluginParams pluginParams);
    void playVideo(BrightcovePluginParams pluginParams);

    void playVideo(BrightcovePluginParams pluginParams, IBrightcoveListener callback);
    void playVideo(String params, IBrightcoveListener callback);
}
