package com.qualetra.sdk;

/**
 * A plugin that receives the tracked purchases.
 */
public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String currency, String productId, int quantity);
}
