/*
 * Reports no attribution data: the availability check returns false and the data getter returns
 * null, so callers must handle null.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.IMarketingAttributionPlugin;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.Map;

public class MarketingAttributionUninitializedPlugin extends UninitializedPlugin implements IMarketingAttributionPlugin {

    private static final LoggerInstance log = new LoggerInstance("AppsFlyerPlugin");

    @Override
    public boolean isMarketingAttributionDataAvailable() {
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public Map<String, String> getMarketingAttributionData() {
        log.error(ERROR_MESSAGE);
        return null;
    }
}
