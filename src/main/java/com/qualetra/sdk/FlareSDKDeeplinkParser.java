package com.qualetra.sdk;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Extracts user attributes from a deep link with the config's userAttributesPattern, whose two
 * groups capture a key and its value. Without a pattern no attributes are found.
 */
public class FlareSDKDeeplinkParser {

    private static FlareSDKDeeplinkParser instance;

    private final String pattern;

    private FlareSDKDeeplinkParser(String pattern) {
        this.pattern = pattern;
    }

    public static void initInstance(String pattern) {
        instance = new FlareSDKDeeplinkParser(pattern);
    }

    public static FlareSDKDeeplinkParser getInstance() {
        return instance;
    }

    public Map<String, Object> extractUserAttributesFromDeeplink(Uri deeplink) {
        Map<String, Object> attributes = new HashMap<>();
        if (pattern != null && deeplink != null) {
            FlareSDKUtil.addToMap(attributes, deeplink.toString(), pattern);
        }
        return attributes;
    }
}
