/*
 * Routes each Facebook SDK call FacebookPlugin makes through one object. Most methods call static
 * SDK entry points directly; the only state is the AppEventsLogger created by newLogger, which
 * logEvent and logPurchase use and hasAppEventsLogger reports on.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

import java.math.BigDecimal;
import java.util.Currency;

/*
 * Thin wrapper that delegates calls to the Facebook SDK.
 */
public class FacebookSdkFacade {

    /**
     * Null until newLogger runs; logEvent and logPurchase dereference it, so callers check
     * hasAppEventsLogger first, as FacebookPlugin does.
     */
    private AppEventsLogger appEventsLogger;

    public void setApplicationId(String appId) {
        FacebookSdk.setApplicationId(appId);
    }

    public void setApplicationName(String displayName) {
        FacebookSdk.setApplicationName(displayName);
    }

    public void sdkInitialize(Context applicationContext) {
        FacebookSdk.sdkInitialize(applicationContext);
    }

    public void setIsDebugEnabled(boolean debug) {
        FacebookSdk.setIsDebugEnabled(debug);
    }

    public void clearLoggingBehaviors() {
        FacebookSdk.clearLoggingBehaviors();
    }

    public void addLoggingBehavior(String behavior) {
        // Enum.valueOf is case-sensitive, so names must match a LoggingBehavior constant exactly,
        // e.g. APP_EVENTS; any other name throws IllegalArgumentException, which FacebookPlugin
        // catches per entry.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.valueOf(behavior));
    }

    public void fetchDeferredAppLinkData(Activity activity, String appId, AppLinkData.CompletionHandler completionHandler) {
        AppLinkData.fetchDeferredAppLinkData(activity, appId, completionHandler);
    }

    public void activateApp(Application application, String appId) {
        AppEventsLogger.activateApp(application, appId);
    }

    public void newLogger(Application application, String appId) {
        // Each call replaces the stored logger with a new one for the given app id.
        appEventsLogger = AppEventsLogger.newLogger(application, appId);
    }

    public Uri getTargetUrlFromInboundIntent(Context context, Intent intent) {
        return AppLinks.getTargetUrlFromInboundIntent(context, intent);
    }

    public boolean hasAppEventsLogger() {
        return appEventsLogger != null;
    }

    public void logEvent(String event, Bundle parameters) {
        appEventsLogger.logEvent(event, parameters);
    }

    public void logPurchase(BigDecimal itemPriceBigD, Currency currencyInstance, Bundle parameters) {
        appEventsLogger.logPurchase(itemPriceBigD, currencyInstance, parameters);
    }
}
