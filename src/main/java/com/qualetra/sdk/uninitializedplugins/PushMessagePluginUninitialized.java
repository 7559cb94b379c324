/*
 * Implements IPushMessagePlugin so that every method only logs ERROR_MESSAGE under
 * "PushMessagePlugin". Tokens and device ids are dropped, and no selected, delivered or
 * media-downloaded feedback is sent, whether a data map or a delivery id is passed. Both consume
 * methods return null and isPushMessagingEnabled returns false, so callers see no clicked message
 * and messaging as off.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.pushmessageplugin.PushMessageData;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.Map;

public class PushMessagePluginUninitialized extends UninitializedPlugin implements IPushMessagePlugin {

    private static final LoggerInstance log = new LoggerInstance("PushMessagePlugin");
    
    /**
     * The token is neither stored nor forwarded, so a later real plugin will not have it.
     */
    @Override
    public void setPushMessagesToken(String pushMessagesToken) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void setDeviceId(String deviceId) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    /**
     * The map and string overloads, with or without an action button id, all behave the same.
     */
    @Override
    public void sendSelectedFeedback(Map<String, String> data) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(String deliveryId) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(Map<String, String> data, String actionButtonId) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendSelectedFeedback(String deliveryId, String actionButtonId) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendDeliveredFeedback(Map<String, String> data) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendDeliveredFeedback(String deliveryId) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendMediaDownloadedFeedback(Map<String, String> data) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void sendMediaDownloadedFeedback(String deliveryId) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    /**
     * Null means no clicked message; nothing is consumed or cleared.
     */
    @Override
    public PushMessageData consumeClickedPushMessageData() {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
        return null;
    }

    @Override
    public String consumeClickedPushMessageDataAsJson() {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
        return null;
    }

    /**
     * Returns false, matching a plugin that cannot send or receive anything.
     */
    @Override
    public boolean isPushMessagingEnabled() {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
        return false;
    }
}
