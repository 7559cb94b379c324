/*
 * Holds the three arguments of a receipt validation unchanged, so the same validation can be made
 * later. There are no setters, and the field names are the keys Gson writes.
 */
package com.qualetra.sdk.incubationplugin;

/**
 * A receipt kept until the platform user is known.
 */
public class CachedReceipt {
    private String isoCurrencyCode;
    private String receipt;
    private String signature;

    public CachedReceipt(String isoCurrencyCode, String receipt, String signature) {
        this.isoCurrencyCode = isoCurrencyCode;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }
}
