package com.qualetra.sdk;

/**
 * Marks a plugin that is loaded only when the config enables it.
 */
public interface IFlareSDKOptionalPlugin {
}
