/*
 * Facebook analytics plugin: initialize validates the app id and display name, configures and
 * starts the Facebook SDK through FacebookSdkFacade and loads the event mapping. Activity
 * lifecycle callbacks activate the app, create the events logger and read deep-link target URLs,
 * both from the launching intent and from deferred app links, passing extracted user attributes to
 * the provider. trackEvent maps an event through the config, renames iOS-style names to Android
 * ones and logs it; trackPurchase logs a purchase with item count and product id. Both tracking
 * calls do nothing until onActivityCreated has created the logger.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;
import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.Logger;
import com.qualetra.sdk.util.LoggerInstance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Map;

/**
 * Also serves as the completion handler for the deferred app-link fetches started in
 * onActivityResumed.
 */
public class FacebookPlugin extends FlareSDKPlugin implements
        IFlareSDKEventPlugin,
        IFlareSDKPurchasePlugin,
        IFlareSDKOptionalPlugin,
        AppLinkData.CompletionHandler {

    private static final String LOGGING_BEHAVIOR_ENABLED = "debugLog";
    private static final String LOGGING_BEHAVIOR = "loggingBehavior";

    private static final String LOG_TAG = "FacebookPlugin";
    private static final LoggerInstance LOG = new LoggerInstance(LOG_TAG);

    /**
     * Config values that initialize treats as not configured and refuses.
     */
    private static final String PHASE_ONE_DEFAULT_APP_ID = "$facebookAppId";
    private static final String PHASE_ONE_DEFAULT_DISPLAY_NAME = "$facebookDisplayName";

    private static final String userAttributesPatternKey = "userAttributesPattern";

    private String facebookAppId;

    private FlareSDKEventMap eventMapping;

    private IFlareSDKUserAttributesProvider userAttributesProvider;
    /**
     * When set, onActivityCreated skips activateApp but still creates the events logger.
     */
    private boolean suppressLifecycleEvents;
    private FacebookSdkFacade facebookSdkFacade;


    public FacebookPlugin(Application application) {
        super(application);

        facebookSdkFacade = new FacebookSdkFacade();
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {

        facebookAppId = (String) config.get("facebookAppId");
        String displayName = (String) config.get("displayName");

        // Null and empty strings are both rejected for either value before the SDK is touched.
        if (facebookAppId == null || "".equals(facebookAppId) || displayName == null || "".equals(displayName)) {
            LOG.warn("facebookAppId or displayName missing, aborting.");
            return false;
        }

        if (PHASE_ONE_DEFAULT_APP_ID.equals(facebookAppId) || PHASE_ONE_DEFAULT_DISPLAY_NAME.equals(displayName)) {
            LOG.warn("Not initializing FacebookPlugin, config values \"facebookAppId\" or \"displayName\" missing in flaresdk.json!");

            return false;
        }

        suppressLifecycleEvents = FlareSDKUtil.isOptionalConfigFlagSet(config, "suppressLifecycleEvents");

        // initialize the facebook plugin
        facebookSdkFacade.setApplicationId(facebookAppId);
        facebookSdkFacade.setApplicationName(displayName);

        facebookSdkFacade.sdkInitialize(application.getApplicationContext());

        setFBLoggingBehaviors(config);

        // trackEvent relies on this map, so event tracking works only after initialize has
        // returned true.
        eventMapping = new FlareSDKEventMap((Map<String, Object>) config.get("events"));


        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Fetches deferred app-link data on every resume; the result arrives in
        // onDeferredAppLinkDataFetched.
        facebookSdkFacade.fetchDeferredAppLinkData(activity, facebookAppId, this);
        getFBTargetURL(activity, activity.getIntent());
    }

    @Override
    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

        // No link data or no target URI leaves nothing to extract.
        if(appLinkData == null) return;

        Uri targetUri = appLinkData.getTargetUri();

        if(targetUri == null) return;

        FlareSDKDeeplinkParser deeplinkParser = FlareSDKDeeplinkParser.getInstance();
        // userAttributesProvider must have been set through setUserAttributesProvider before any
        // link arrives, as it is used without a null check.
        userAttributesProvider.updateUserAttributes(deeplinkParser.extractUserAttributesFromDeeplink(targetUri));
    }

    private void setFBLoggingBehaviors(Map<String, Object> config) {
        // When debugLog is set, "loggingBehavior" may hold a list of strings.
        boolean debug = FlareSDKUtil.isOptionalConfigFlagSet(config, LOGGING_BEHAVIOR_ENABLED);
        facebookSdkFacade.setIsDebugEnabled(debug);

        String behavior;
        // Cleared before the debug check, so turning debug off also removes behaviors added
        // earlier.
        facebookSdkFacade.clearLoggingBehaviors();
        if (!debug) {
            return;
        }

        // Read only when debugLog is set; a missing list leaves no behaviors.
        ArrayList<String> loggingBehaviors = (ArrayList<String>) config.get(LOGGING_BEHAVIOR);
        if (loggingBehaviors == null) {
            return;
        }

        for (int i = 0; i < loggingBehaviors.size(); i++) {
            // Each entry is added separately, so one unknown name that LoggingBehavior.valueOf
            // rejects is logged and skipped without stopping the rest.
            try {
                behavior = loggingBehaviors.get(i);
                facebookSdkFacade.addLoggingBehavior(behavior);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "The provided config value(" + loggingBehaviors.get(i) + ") for Facebook logging behavior could not be parsed.");
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!suppressLifecycleEvents) facebookSdkFacade.activateApp(application, facebookAppId);
        // Creates the logger that trackEvent and trackPurchase check for; each activity creation
        // replaces the previous one.
        facebookSdkFacade.newLogger(application, facebookAppId);
        // The launching intent is read here and again on every resume, so the same link can be
        // processed more than once.
        getFBTargetURL(activity, activity.getIntent());
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        // nothing has to be done here
    }

    @SuppressWarnings("deprecation")
    private void getFBTargetURL(Context context, Intent intent) {

        Uri targetUri = facebookSdkFacade.getTargetUrlFromInboundIntent(context, intent);

        if(targetUri == null) return;

        FlareSDKDeeplinkParser deeplinkParser = FlareSDKDeeplinkParser.getInstance();
        userAttributesProvider.updateUserAttributes(deeplinkParser.extractUserAttributesFromDeeplink(targetUri));

    }

    @Override
    public void trackEvent(String event, Map<String, Object> parameters) {

        // Events arriving before onActivityCreated are dropped, not queued.
        if (!facebookSdkFacade.hasAppEventsLogger()) {
            LOG.warn("eventsLogger not initialized, skipping event");
            return;
        }

        Map<String, Object> mappedParameters;
        try {
            // The mapping may rename the event and replace its parameters; events with no mapping
            // entry are dropped with a warning.
            FlareSDKMappedEvent mappedEvent = eventMapping.getMappedEvent(event, parameters);
            event = mappedEvent.getName();
            mappedParameters = mappedEvent.getPayload();
        } catch (UnmappedEventException e) {
            LOG.warn(String.format("Event %s is not mapped in configuration", event));
            return;
        }

        // translate iOS-style event names to the Facebook Android event names
        switch (event) {
            // Only these twelve names are rewritten; any other mapped name passes through
            // unchanged.
            case "FBSDKAppEventNameAchievedLevel":
                event = "fb_mobile_level_achieved";
                break;

            case "FBSDKAppEventNameRated":
                event = "fb_mobile_rate";
                break;

            case "FBSDKAppEventNameSearched":
                event = "fb_mobile_search";
                break;

            case "FBSDKAppEventNameAddedToCart":
                event = "fb_mobile_add_to_cart";
                break;

            case "FBSDKAppEventNameSpentCredits":
                event = "fb_mobile_spent_credits";
                break;

            case "FBSDKAppEventNameViewedContent":
                event = "fb_mobile_content_view";
                break;

            case "FBSDKAppEventNameAddedToWishlist":
                event = "fb_mobile_add_to_wishlist";
                break;

            case "FBSDKAppEventNameAddedPaymentInfo":
                event = "fb_mobile_add_payment_info";
                break;

            case "FBSDKAppEventNameCompletedTutorial":
                event = "fb_mobile_tutorial_completion";
                break;

            case "FBSDKAppEventNameInitiatedCheckout":
                event = "fb_mobile_initiated_checkout";
                break;

            case "FBSDKAppEventNameUnlockedAchievement":
                event = "fb_mobile_achievement_unlocked";
                break;

            case "FBSDKAppEventNameCompletedRegistration":
                event = "fb_mobile_complete_registration";
                break;
        }

        Bundle facebookParams = new Bundle();

        if (mappedParameters != null) {
            for (Map.Entry<String, Object> param : mappedParameters.entrySet()) {
                // Each value is sent as a string via String.valueOf, e.g. an Integer 5 becomes "5"
                // and a null value becomes "null".
                facebookParams.putString(param.getKey(), String.valueOf(param.getValue()));
            }
        }

        facebookSdkFacade.logEvent(event, facebookParams);
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        if (!facebookSdkFacade.hasAppEventsLogger()) {
            LOG.warn("eventsLogger not initialized, skipping purchase");
            return;
        }

        Bundle parameters = new Bundle();
        // Quantity and product id travel as purchase parameters alongside the price and currency.
        parameters.putInt("fb_num_items", quantity);
        parameters.putString("fb_content_id", productId);
        try {
            // Currency.getInstance throws IllegalArgumentException for a code that is not a known
            // ISO 4217 currency; the purchase is then only logged as an error and not sent.
            facebookSdkFacade.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), parameters);
        } catch (IllegalArgumentException e) {
            LOG.error(String.format("Error while parsing currency code %s", currency), e);
        }
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        // Must be set before deep links are handled, since both link paths call it directly.
        this.userAttributesProvider = userAttributesProvider;
    }
}
