package com.qualetra.sdk;

/**
 * A plugin that finds the platform user for a game user id.
 */
public interface IFlareSDKPlatformUserIdProviderPlugin {
    void setGameUserId(String gameUserId);
}
