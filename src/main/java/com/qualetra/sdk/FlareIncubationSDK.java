/*
 * Runs the SDK in a reduced mode: construction, plugin loading and lifecycle forwarding come from
 * FlareSDK, and purchase tracking is turned into a no-op. Game user ids and receipts, which the
 * base class only warns about, are logged here and then handed, in load order, to each loaded
 * plugin that implements the matching interface.
 */
package com.qualetra.sdk;

import android.app.Application;

import com.qualetra.sdk.util.Logger;

/**
 * SDK mode that only forwards game user ids and receipt validation to the plugins supporting them;
 * purchase tracking has no effect.
 */
public class FlareIncubationSDK extends FlareSDK implements IFlareSDK {

    private static final String LOG_TAG = "FlareIncubationSDK";

    FlareIncubationSDK(Application application, String configString) {
        super(application, configString);
    }

    /**
     * Empty override: purchases never reach IFlareSDKPurchasePlugin implementations in this mode,
     * whatever their purchaseTrackingEnabled flag says.
     */
    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {

    }

    @Override
    public void setGameUserId(String gameUserId) {
        Logger.info(LOG_TAG, "setGameUserId: "+gameUserId);
        for(FlareSDKPlugin p : availablePlugins) {
            if(p instanceof IFlareSDKPlatformUserIdProviderPlugin) {
                ((IFlareSDKPlatformUserIdProviderPlugin) p).setGameUserId(gameUserId);
            }
        }
    }

    @Override
    public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
        Logger.info(LOG_TAG, "validateReceipt: "+isoCurrencyCode+" "+receipt+" "+signature);
        for(FlareSDKPlugin p : availablePlugins) {
            if(p instanceof IFlareSDKReceiptValidationPlugin) {
                ((IFlareSDKReceiptValidationPlugin) p).validateReceipt(isoCurrencyCode, receipt, signature);
            }
        }
    }
}
