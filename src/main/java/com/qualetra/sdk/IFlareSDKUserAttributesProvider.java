package com.qualetra.sdk;

import android.net.Uri;

import java.util.Map;

/**
 * Keeps the user attributes; the listener hears each update.
 */
public interface IFlareSDKUserAttributesProvider {

    interface UserAttributesListener {
        void callback(Map<String, Object> userAttributes);
    }

    void setListener(UserAttributesListener listener);

    void updateUserAttributes(Map<String, Object> userAttributes);

    void updateUserAttributesFromDeeplink(Uri deeplink);
}
