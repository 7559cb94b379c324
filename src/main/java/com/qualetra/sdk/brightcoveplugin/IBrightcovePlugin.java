package com.qualetra.sdk.brightcoveplugin;

/**
 * A video is chosen either by a plain identifier string or by BrightcovePluginParams. The callback
 * is told when the window closes.
 */
public interface IBrightcovePlugin {
    interface IBrightcoveListener {
        public void onWindowClosed();
    }

    void checkForPreload(String attributeName);
    void playVideo(String vdImpressionIdentifier);

    void checkForPreload(BrightcovePluginParams pluginParams);
    void playVideo(BrightcovePluginParams pluginParams);

    void playVideo(BrightcovePluginParams pluginParams, IBrightcoveListener callback);
    void playVideo(String vdImpressionIdentifier, IBrightcoveListener callback);
}
