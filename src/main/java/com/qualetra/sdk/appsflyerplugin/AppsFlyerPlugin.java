package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerProperties;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IAppInvitePlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IMarketingAttributionPlugin;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards events, purchases and attribution to AppsFlyer. Tracking only starts once both
 * onActivityCreated and setPlatformUser have run.
 */
public class AppsFlyerPlugin extends FlareSDKPlugin implements
  IFlareSDKEventPlugin, IFlareSDKPurchasePlugin, IFlareSDKOptionalPlugin, AppsFlyerConversionListener,
  IAppInvitePlugin, IMarketingAttributionPlugin {

  public static final String LOG_TAG = "AppsFlyerPlugin";
  private static final LoggerInstance LOG = new LoggerInstance(LOG_TAG);
  private static final String LOGGING_BEHAVIOR_ENABLED = "debugLog";

  private AppsFlyerLibFacade appsFlyerLibFacade;

  /**
   * The dev key used to communicate with AppsFlyer API's
   */
  private String devKey;

  /**
   * The AppsFlyer OneLink Id.
   */
  private String oneLinkId;

  /**
   * Has the user already been initialized with platform user id.
   */
  private boolean isUserInitialized;

  private boolean isAppsFlyerInitialized;

  private FlareSDKEventMap eventMapping;

  private Map<String, String> conversionData;

  private AppsFlyerInviteHandler inviteHandler;

  public AppsFlyerPlugin(Application application) {
    super(application);
    appsFlyerLibFacade = new AppsFlyerLibFacade();
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean initialize(Map<String, Object> configuration, boolean isStagingEnvironment) {
    devKey = (String) configuration.get("devKey");
    if (devKey == null || devKey.isEmpty()) {
      LOG.warn("devKey missing, aborting.");
      return false;
    }

    oneLinkId = (String) configuration.get("oneLinkId");
    // The handler is created even without a OneLink scheme. Its isInitialized() guards the invite
    // calls instead.
    inviteHandler = new AppsFlyerInviteHandler(application, appsFlyerLibFacade, configuration, storage, LOG);

    boolean devLoggingEnabled = FlareSDKUtil.isOptionalConfigFlagSet(configuration, LOGGING_BEHAVIOR_ENABLED);
    appsFlyerLibFacade.setDebugLog(devLoggingEnabled);

    eventMapping = new FlareSDKEventMap((Map) configuration.get("events"));

    return true;
  }

  @Override
  public void setPlatformUser(String platformUserId, String jwt) {
    // Only the first non-empty id is accepted for the lifetime of this instance. Later calls with
    // a different id are ignored.
    if (isUserInitialized) {
      LOG.info("Skip setPlatformUser, user already initialized.");
      return;
    }

    if (platformUserId == null || platformUserId.isEmpty()) {
      LOG.warn("platformUserId is empty or null, aborting.");
      return;
    }

    LOG.info("Set customer user id and start tracking.");

    // for invite code
    inviteHandler.platformUserId = platformUserId;

    // Supplying the id releases tracking held back by waitForCustomerUserId(true) in
    // onActivityCreated; the wait itself is ended apart, as the SDK keeps it set.
    appsFlyerLibFacade.setCustomerIdAndTrack(platformUserId, application);
    appsFlyerLibFacade.waitForCustomerUserId(false);
    isUserInitialized = true;
    appsFlyerLibFacade.trackEvent(application, AFInAppEventType.LOGIN, null);
  }

  @Override
  public void trackEvent(String eventName, Map<String, Object> params) {
    // Events sent before a user is set are dropped, not queued.
    if (!isUserInitialized) {
      return;
    }

    try {
      FlareSDKMappedEvent mappedEvent = eventMapping.getMappedEvent(eventName, params);
      appsFlyerLibFacade.trackEvent(application, mappedEvent.getName(), mappedEvent.getPayload());
    } catch (UnmappedEventException e) {
      LOG.warn(String.format("Event %s is not mapped in configuration.", eventName));
    }
  }

  @Override
  public void trackPurchase(double price, String currency, String productId, int quantity) {
    if (!isUserInitialized) {
      return;
    }

    Map<String, Object> parameters = new HashMap<>();
    parameters.put(AFInAppEventParameterName.REVENUE, price);
    parameters.put(AFInAppEventParameterName.CONTENT_ID, productId);
    parameters.put(AFInAppEventParameterName.CURRENCY, currency);
    parameters.put(AFInAppEventParameterName.QUANTITY, quantity);
    appsFlyerLibFacade.trackEvent(application, AFInAppEventType.PURCHASE, parameters);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if(isAppsFlyerInitialized) {
      LOG.info("Skip initializeAppsFlyer, already initialized.");
      return;
    }

    LOG.info("Initialize AppsFlyer");
    appsFlyerLibFacade.init(devKey, this, application);
    appsFlyerLibFacade.loadProperties(application);
    // With no customer user id stored from an earlier session, AppsFlyer holds back tracking until
    // setCustomerIdAndTrack supplies one.
    if(AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID) == null) {
      appsFlyerLibFacade.waitForCustomerUserId(true);
    }
    appsFlyerLibFacade.startTracking(application);

    // Without a configured OneLink id, requestAppInviteLink refuses to run.
    if(oneLinkId != null && !oneLinkId.isEmpty()) {
      appsFlyerLibFacade.setAppInviteOneLink(oneLinkId);
    }

    isAppsFlyerInitialized = true;
  }

  @Override
  public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
    LOG.debug(String.format("onInstallConversionDataLoaded: %s", conversionData.toString()));

    // Invite handling runs before the map is stored. Each callback replaces the stored conversion
    // data that getMarketingAttributionData reads.
    inviteHandler.handleConversionData(conversionData);

    this.conversionData = conversionData;
  }

  @Override
  public void onInstallConversionFailure(String error) {
    LOG.warn(String.format("onInstallConversionFailure: %s", error));
  }

  @Override
  public void onAppOpenAttribution(Map<String, String> attributionData) {
    LOG.debug(String.format("onAppOpenAttribution: %s", attributionData.toString()));
    // Invite opens are reported through af_invited by the handler. RE_ENGAGE is tracked only for
    // other opens.
    if(!inviteHandler.handleAppOpenAttribution(attributionData))
      appsFlyerLibFacade.trackEvent(application, AFInAppEventType.RE_ENGAGE, null);
  }

  @Override
  public void onAttributionFailure(String error) {
    LOG.warn(String.format("onAttributionFailure: %s", error));
  }

  /**
   * Set a listener to be notified when app invite data is available
   *
   * To be notified of any app invite data that has not yet been accessed by this listener it must be set upon
   * initialization the plugin
   *
   * On initialization the library will access any available conversion data and if valid app invite data is
   * obtained it will be processed and passed to the attached listener.
   *
   * @param listener object implementing listener method to be called when app invite data is available
   */
  @Override
  public void setAppInviteDataListener(@NonNull IAppInviteDataListener listener) {
    if(!inviteHandler.isInitialized()){
      LOG.warn("Failed to set app invite listener, invite handler not initialized.");
      return;
    }

    inviteHandler.setAppInviteDataListener(listener);
  }

  /**
   * Request a link to allow for sharing of invites to this app
   * <p/>
   * The listener should return a url to the sdk with a call to {@link IAppInviteLinkListener#onLinkAvailable(String)}
   * A null url indicates that the sdk was unable to generate a link
   * <p/>
   * Currently this method does not support any additional data; use {@link #requestAppInviteLink(IAppInviteLinkListener, Map)}
   *
   * @param listener object to receive completion callback
   */
  @Override
  public void requestAppInviteLink(@NonNull IAppInviteLinkListener listener) {
    requestAppInviteLink(listener, null);
  }

  /**
   * Method to request a link to allow for sharing of invites to this app
   * <p/>
   * Additional data may be provided to in the {@code userData} parameter to configure the link. Depending on the
   * target platform this data may be available on the receiving end and can be used to customize the experience.
   * <p/>
   * The app invite listener should be used to receive the generated link.
   * Any data can be returned.
   *
   * @param listener object to receive completion callback
   * @param userData optional data which can be sent to the platform when the invite is opened
   */
  @Override
  public void requestAppInviteLink(@NonNull IAppInviteLinkListener listener, @Nullable Map<String, String> userData){
    // Each failed check only logs and returns, so the listener is never called in these cases.
    if(!isAppsFlyerInitialized){
      LOG.warn("Failed to request app invite link, AppsFlyer not initialized.");
      return;
    }

    if(!isUserInitialized){
      LOG.warn("Failed to request app invite link, user not initialized.");
      return;
    }

    if(oneLinkId == null || oneLinkId.isEmpty()){
      LOG.warn("Failed to request app invite link, OneLink id not configured.");
      return;
    }

    if(!inviteHandler.isInitialized()) {
      LOG.warn("Failed to request app invite link, invite handler not initialized.");
      return;
    }

    inviteHandler.requestAppInviteLink(listener, userData);
  }

  @Override
  public boolean isMarketingAttributionDataAvailable() {
    // This becomes true only after onInstallConversionDataLoaded. A conversion failure leaves it
    // false.
    return conversionData != null;
  }

  @Override
  public Map<String, String> getMarketingAttributionData() {
    if(!isMarketingAttributionDataAvailable()) {
      return null;
    }

    Map<String, String> marketingAttributes = new HashMap<>();

    String af_status = conversionData.get("af_status");

    // Only the exact value "Non-organic" counts as a marketing user. A missing or any other status
    // gives "false".
    if("Non-organic".equals(af_status)) {
        marketingAttributes.put(MARKETING_USER_KEY, "true");
    } else {
      marketingAttributes.put(MARKETING_USER_KEY, "false");
    }

    String af_ad = conversionData.get("af_ad");

    // Both keys are always present: a missing af_ad becomes an empty string.
    if(af_ad != null) {
      marketingAttributes.put(MARKETING_AD_KEY, af_ad);
    } else {
      marketingAttributes.put(MARKETING_AD_KEY, "");
    }

    return marketingAttributes;
  }
}
