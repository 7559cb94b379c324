/*
 * Turns app-invite attribution into data for a listener and builds invite links that carry the
 * same data. requestAppInviteLink writes caller data into link parameters under the "game-"
 * prefix. handleConversionData and handleAppOpenAttribution accept only maps whose pid or
 * media_source marks an app invite. setAppInviteData then strips the prefix back off, adds the
 * referrer id, stores the result as install or open data, passes it to the listener and sends
 * af_invited. platformUserId should be assigned before a link is requested, because it is read for
 * the channel and for trackInvite.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Application;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.qualetra.sdk.FlareSDKCacheStorage;
import com.qualetra.sdk.IAppInvitePlugin;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.HashMap;
import java.util.Map;

class AppsFlyerInviteHandler {

  private static final String APP_INVITE_PID = "af_app_invites";
  private static final String USER_DATA_PREFIX = "game-";
  private static final String CONVERSION_DATA_PROCESSED_CACHE_KEY = "appInviteConversionDataProcessed";
  private static final String REFERRER_PLATFORM_USER_ID_KEY = "referrerPlatformUserId";

  /**
   * Comes from the "oneLinkScheme" config entry and becomes the af_dp link value; when it is null
   * or empty, the constructor still completes but isInitialized reports false.
   */
  private final String oneLinkScheme;
  private FlareSDKCacheStorage cache;
  private AppsFlyerLibFacade appsFlyerLib;
  private Application application;
  /**
   * Assigned from outside (AppsFlyerPlugin.setPlatformUser) and null until then, in which case the
   * link channel and trackInvite receive null.
   */
  public String platformUserId;
  private LoggerInstance logger;

  /**
   * Kept so that a listener set later still receives earlier data; install and open data are held
   * apart so one never overwrites the other.
   */
  private Map<String, String> appInviteInstallData;
  private Map<String, String> appInviteOpenData;
  private IAppInvitePlugin.IAppInviteDataListener appInviteListener;

  AppsFlyerInviteHandler(
    Application application,
    AppsFlyerLibFacade appsFlyerLibFacade,
    Map<String, Object> configuration,
    FlareSDKCacheStorage cache,
    LoggerInstance logger
  ) {
    oneLinkScheme = (String) configuration.get("oneLinkScheme");
    if (oneLinkScheme == null || oneLinkScheme.isEmpty()) {
      logger.info("OneLink scheme missing from config. Did not initialize app invite handler.");
    }

    this.application = application;
    this.appsFlyerLib = appsFlyerLibFacade;
    this.cache = cache;
    this.logger = logger;
  }

  boolean isInitialized() {
    return oneLinkScheme != null && !oneLinkScheme.isEmpty();
  }

  void setAppInviteDataListener(IAppInvitePlugin.IAppInviteDataListener listener) {
    logger.debug("Setting app invite listener.");
    appInviteListener = listener;

    // Replays stored data to each newly set listener, install data before open data, so the same
    // data can reach the listener more than once.
    if (appInviteInstallData != null) {
      logger.debug("Calling app invite listener with install data: " + appInviteInstallData.toString());
      appInviteListener.onDataAvailable(appInviteInstallData);
    }
    if (appInviteOpenData != null) {
      logger.debug("Calling app invite listener with app open data: " + appInviteOpenData.toString());
      appInviteListener.onDataAvailable(appInviteOpenData);
    }
  }

  void requestAppInviteLink(final IAppInvitePlugin.IAppInviteLinkListener listener, Map<String, String> userData) {
    logger.debug(String.format(
      "Requesting app invite link with user data: %s",
      (userData == null) ? "" : userData.toString()
    ));

    LinkGenerator linkGenerator = appsFlyerLib.getLinkGenerator(application);
    linkGenerator.setCampaign("app_invite");
    linkGenerator.setChannel(platformUserId);

    Map<String, String> params = new HashMap<>();
    params.put("is_retargeting", "true");
    params.put("af_dp", oneLinkScheme);
    if (userData != null) {
      for (Map.Entry<String, String> userDataItem : userData.entrySet()) {
        // Example: userData {"level":"5"} becomes the parameter "game-level"="5", which
        // setAppInviteData turns back into "level"="5"; the prefix also keeps user keys from
        // replacing is_retargeting or af_dp.
        params.put(USER_DATA_PREFIX + userDataItem.getKey(), userDataItem.getValue());
      }
    }

    logger.debug("Configuring app invite generator with prefixed user data: " + params.toString());
    linkGenerator.addParameters(params);

    linkGenerator.generateLink(application, new CreateOneLinkHttpTask.ResponseListener() {
      @Override
      public void onResponse(final String url) {
        logger.debug("Completing app invite link request with url: "+url);

        // The invite is recorded only on success, using the same user id that went into the
        // channel.
        appsFlyerLib.trackInvite(application, platformUserId, null);
        listener.onLinkAvailable(url);
      }

      @Override
      public void onResponseError(String error) {
        logger.warn("Error generating app invite link: " + error);
        // A null url is how the listener learns that generation failed.
        listener.onLinkAvailable(null);
      }
    });
  }

  void handleConversionData(Map<String, String> rawAttributionData) {
    if (isAppInviteData(rawAttributionData)) {
      processConversionData(rawAttributionData);
    }
  }

  boolean handleAppOpenAttribution(Map<String, String> rawAttributionData) {
    if (isAppInviteData(rawAttributionData)) {
      setAppInviteData(rawAttributionData, false);
      return true;
    }
    return false;
  }

  /**
   * Either key alone is enough; a map with neither key is not invite data.
   */
  private boolean isAppInviteData(Map<String, String> rawAttributionData) {
    return APP_INVITE_PID.equals(rawAttributionData.get("pid"))
            || APP_INVITE_PID.equals(rawAttributionData.get("media_source"));
  }

  private void processConversionData(Map<String, String> rawConversionData) {
    logger.debug("Processing raw app invite conversion data" + rawConversionData.toString());

    // A stored 1 means install data was handled before, so later conversion callbacks neither
    // redeliver it nor resend af_invited; a null result counts as not processed.
    Integer processed = cache.getCacheObjectForKey(CONVERSION_DATA_PROCESSED_CACHE_KEY, int.class);
    if (processed != null && processed == 1) {
      logger.debug("App invite conversion data has already been processed, aborting.");
      return;
    }

    setAppInviteData(rawConversionData, true);

    logger.debug("Writing cache flag for app invite conversion data processing.");
    // The flag is written only after setAppInviteData returns, so if that call throws, the next
    // conversion callback tries again.
    cache.setCacheObjectForKey(CONVERSION_DATA_PROCESSED_CACHE_KEY, 1);
  }

  /**
   * Only keys with the "game-" prefix are copied, minus the prefix, and all other keys are
   * dropped. The referrer id is always put, even when null, so it replaces any user key named
   * referrerPlatformUserId.
   */
  private void setAppInviteData(Map<String, String> rawData, boolean isInstall) {
    Map<String, String> data = new HashMap<>();
    for (Map.Entry<String, String> item : rawData.entrySet()) {
      if (item.getKey().startsWith(USER_DATA_PREFIX)) {
        data.put(item.getKey().substring(USER_DATA_PREFIX.length()), item.getValue());
      }
    }
    data.put(REFERRER_PLATFORM_USER_ID_KEY, rawData.get("af_referrer_customer_id"));

    logger.debug("Setting processed app invite data: " + data.toString());
    if(isInstall) {
      appInviteInstallData = data;
    } else {
      appInviteOpenData = data;
    }

    if (appInviteListener != null) {
      appInviteListener.onDataAvailable(data);
    }

    this.trackInvitedEvent(data);
  }

  private void trackInvitedEvent(Map<String, String> extractedAttributionData) {
    // A null referrer id, whether absent or stored as null, suppresses the event; the data was
    // still delivered above.
    if (extractedAttributionData.get(REFERRER_PLATFORM_USER_ID_KEY) == null) {
      logger.warn("Referrer platform user id missing from attribution/conversion data. af_invited will not be sent.");
      return;
    }

    Map<String, Object> data = new HashMap<>();
    data.put(REFERRER_PLATFORM_USER_ID_KEY, extractedAttributionData.get(REFERRER_PLATFORM_USER_ID_KEY));
    appsFlyerLib.trackEvent(application, "af_invited", data);
  }
}
