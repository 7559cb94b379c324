package com.qualetra.sdk.ktplayplugin;

/**
 * Lets the host choose which set of KTPlay keys to use when the config holds more than one.
 */
public interface IKtPlayPlugin {
    /**
     * Sets the region of KTPLay
     * @param region The region to set
     * @return   Whether the value could be set. Can return false if
     *           * region is null
     *           * region has already been set in the past
     *           * there is no KTPlay configuration with the region
     */
    boolean setRegion(String region);
}
