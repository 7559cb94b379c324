/*
 * Implements IBrightcovePlugin so that each of its six methods only logs ERROR_MESSAGE under
 * "BrightcovePlugin". No video is checked or played.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.brightcoveplugin.BrightcovePluginParams;
import com.qualetra.sdk.brightcoveplugin.IBrightcovePlugin;
import com.qualetra.sdk.util.LoggerInstance;

public class BrightcovePluginUninitialized extends UninitializedPlugin implements IBrightcovePlugin {

    private static final LoggerInstance log = new LoggerInstance("BrightcovePlugin");

    /**
     * The params-object and string overloads act the same; the string is never parsed.
     */
    @Override
    public void checkForPreload(BrightcovePluginParams brightcovePluginParams) {
        log.error(ERROR_MESSAGE);
    }

    @Override
    public void playVideo(BrightcovePluginParams brightcovePluginParams) {
        log.error(ERROR_MESSAGE);
    }

    /**
     * The listener is never called, so a caller waiting on it gets no callback at all.
     */
    @Override
    public void playVideo(BrightcovePluginParams brightcovePluginParams, IBrightcoveListener brightcoveListener) {
        log.error(ERROR_MESSAGE);
    }

    @Override
    public void checkForPreload(String params) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void playVideo(String params) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void playVideo(String params, IBrightcoveListener brightcoveListener) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }
}
