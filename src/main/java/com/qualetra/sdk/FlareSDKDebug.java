package com.qualetra.sdk;

/**
 * Ids the SDK uses, for debugging.
 */
public class FlareSDKDebug {
    public String deviceId;
    public String platformUserId;
}
