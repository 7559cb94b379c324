/*
 * Wraps AppsFlyer's static entry points (AppsFlyerLib, AppsFlyerProperties and ShareInviteHelper)
 * in an instance that can be passed in and replaced. Each method forwards its arguments unchanged
 * to the matching singleton call and keeps no state of its own.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

public class AppsFlyerLibFacade {
  public void setDebugLog(boolean enabled) {
    AppsFlyerLib.getInstance().setDebugLog(enabled);
  }

  public void loadProperties(Context context) {
    AppsFlyerProperties.getInstance().loadProperties(context);
  }

  public void startTracking(Application application) {
    AppsFlyerLib.getInstance().startTracking(application);
  }

  public void setCustomerIdAndTrack(String id, Context context) {
    AppsFlyerLib.getInstance().setCustomerIdAndTrack(id, context);
  }

  public void trackEvent(Context context, String event, Map<String, Object> payload) {
    AppsFlyerLib.getInstance().trackEvent(context, event, payload);
  }

  /**
   * The plugin passes true in onActivityCreated when no app user id is stored, and false in
   * setPlatformUser after supplying the id.
   */
  public void waitForCustomerUserId(boolean wait) {
    AppsFlyerLib.getInstance().waitForCustomerUserId(wait);
  }

  public void init(String key, AppsFlyerConversionListener listener, Context context) {
    AppsFlyerLib.getInstance().init(key, listener, context);
  }

  public void unregisterConversionListener() {
    AppsFlyerLib.getInstance().unregisterConversionListener();
  }

  public void setAppInviteOneLink(String oneLinkId) {
    AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkId);
  }

  /**
   * The caller sets campaign, channel and parameters on the returned generator before calling
   * generateLink.
   */
  public LinkGenerator getLinkGenerator(Context context) {
    return ShareInviteHelper.generateInviteUrl(context);
  }

  /**
   * The invite handler calls this after a link is generated, passing the platform user id as
   * channel and null as campaign.
   */
  public void trackInvite(Context context, String channel, Map<String, String> campaign) {
    ShareInviteHelper.trackInvite(context, channel, campaign);
  }
}
