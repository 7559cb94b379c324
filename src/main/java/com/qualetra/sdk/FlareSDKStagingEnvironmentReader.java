package com.qualetra.sdk;

import android.app.Application;

/**
 * The SDK runs against staging unless the meta-data FlareSDKLiveEnvironment says live.
 */
public class FlareSDKStagingEnvironmentReader {

    private static final String KEY_META_DATA_LIVE_ENVIRONMENT = "FlareSDKLiveEnvironment";

    public static boolean isStagingEnvironment(Application application) {
        return !FlareSDKMetaDataParser.getBoolean(application, KEY_META_DATA_LIVE_ENVIRONMENT, false);
    }
}
