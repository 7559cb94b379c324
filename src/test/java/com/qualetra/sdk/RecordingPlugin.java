/*
 * Turns each call that FlareSDK passes to event, purchase, receipt and platform-user plugins into
 * a short string appended to the public calls list, so tests can assert the exact order and
 * contents. initialize always returns true, so the SDK accepts the plugin whatever its flags.
 */
package com.qualetra.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A plugin that records what FlareSDK hands to event, purchase and platform user plugins. */
public class RecordingPlugin extends FlareSDKPlugin
        implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin, IFlareSDKPlatformUserIdProviderPlugin, IFlareSDKReceiptValidationPlugin {

    public final List<String> calls = new ArrayList<>();

    public RecordingPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> pluginFlags, boolean useSandbox) {
        return true;
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventProperties) {
        // The map's toString gives entries such as {height=3.0}, and a missing map shows as null.
        calls.add("event " + eventName + " " + eventProperties);
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        calls.add("purchase " + price + " " + currency + " " + productId + " " + quantity);
    }

    @Override
    public void setGameUserId(String gameUserId) {
        calls.add("gameUser " + gameUserId);
    }

    @Override
    public void validateReceipt(String receiptData, String signature, String receiptId) {
        // Only receiptData is recorded; the signature and receipt id are dropped.
        calls.add("receipt " + receiptData);
    }

    @Override
    public void setPlatformUser(String platformName, String platformUserId) {
        // Only the first argument is kept, which is why tests read the platform user from entries
        // with this prefix.
        calls.add("platformUser " + platformName);
    }

    /** The same, under another plugin name and so another config section. */
    public static class Other extends RecordingPlugin {
        public Other(Application application) {
            super(application);
        }
    }
}
