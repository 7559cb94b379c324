/*
 * Treats a push as a FlareSDK push only when its extras carry a non-empty "deliveryId" string. A
 * foreground flag is also kept in a static field and shared across the process; callers set and
 * read it through the static accessors.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.content.Intent;
import android.os.Bundle;

/**
 * Checks whether a intent received contains a FlareSDK push
 */
public class PushMessageChecker {
    /**
     * False until setApplicationInForeground is called.
     */
    private static boolean isApplicationInForeground = false;

    public static boolean isFlareSDKPushMessage(Intent intent) {
        return isFlareSDKPushMessage(intent.getExtras());
    }

    public static boolean isFlareSDKPushMessage(Bundle extras) {
        // Null or empty extras are never a FlareSDK push.
        if (extras == null || extras.size() == 0)
            return false;

        String deliveryId = extras.getString("deliveryId");

        return deliveryId != null && !deliveryId.isEmpty();
    }

    public static boolean isApplicationInForeground() {
        return isApplicationInForeground;
    }

    public static void setApplicationInForeground(boolean inForeground) {
        isApplicationInForeground = inForeground;
    }
}
