package com.qualetra.sdk;

/**
 * Receives the platform user once it is known.
 */
public interface IFlareSDKPlatformUserConsumer {
    void setPlatformUser(String platformUserId, String password);
}
