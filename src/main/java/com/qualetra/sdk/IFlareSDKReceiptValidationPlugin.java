package com.qualetra.sdk;

/**
 * A plugin that validates purchase receipts.
 */
public interface IFlareSDKReceiptValidationPlugin {
    void validateReceipt(String isoCurrencyCode, String receipt, String signature);
}
