/*
 * Holds the SDK's version name and its matching numeric version code as constants.
 */
package com.qualetra.sdk.generated;

public final class FlareSDKVersion {

    // SDK version & build
    public static final String FLARE_SDK_VERSION_NAME = "5.3.1";
    public static final int FLARE_SDK_VERSION_CODE = 50301;

}
