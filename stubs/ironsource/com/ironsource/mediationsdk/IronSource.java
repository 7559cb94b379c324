// Stand-in: the IronSource ad mediation SDK, an ad service. Plain: after init a rewarded video is
// available; showing a placement opens it, rewards one item of that placement and closes it; a
// show before init fails.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    public static final int ERROR_RV_SHOW_CALLED_BEFORE_INIT = 508;

    private static RewardedVideoListener listener;
    private static boolean initialized;

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void setUserId(String userId) {
    }

    public static void setConsent(boolean consent) {
    }

    /**
     * Reports availability at once on the caller's thread, ignoring the key and ad units; the SDK
     * loads ads first.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialized = true;
        listener.onRewardedVideoAvailabilityChanged(true);
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    /**
     * Every callback fires within this call, unlike the SDK's asynchronous ones.
     */
    public static void showRewardedVideo(String placementName) {
        if (!initialized) {
            if (listener != null)
                listener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_RV_SHOW_CALLED_BEFORE_INIT, "showRewardedVideo called before init"));
            return;
        }
        Placement placement = new Placement(placementName, "Reward", 1);
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        listener.onRewardedVideoAdRewarded(placement);
        listener.onRewardedVideoAdClosed();
    }
}
