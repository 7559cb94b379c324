package com.qualetra.sdk;

import java.util.Map;

/**
 * A plugin that receives the tracked events.
 */
public interface IFlareSDKEventPlugin {
    void trackEvent(String eventName, Map<String, Object> eventProperties);
}
