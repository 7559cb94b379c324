package com.qualetra.sdk;

/**
 * Marks an activity whose launching link carries user attributes; FlareSDK reads them from its
 * intent data on resume.
 */
public interface FlareSDKDeeplinkProxy {
}
