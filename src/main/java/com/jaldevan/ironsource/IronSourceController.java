/*
 * Connects the IronSource rewarded-video SDK to native code. It initializes the SDK with this
 * object as listener, and passes the activity lifecycle, show requests and availability checks
 * straight to the SDK. It forwards the opened, closed, availability, rewarded and show-failed
 * events to IronSourceNative, which queues them for native delivery. The started, ended and
 * clicked events are ignored.
 */
package com.jaldevan.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceController implements RewardedVideoListener {
    private IronSourceNative m_native;

    // constructor
    public IronSourceController(IronSourceNative ironSourceNative)
    {
        m_native = ironSourceNative;
    }

    // IronSource Rewarded Video Implementation --------------------------------------------------------

    public void initialize(Activity activity, String ironSourceId, String userId) {
        // The listener is registered before init, so it is already in place for any events raised
        // once initialization starts.
        IronSource.setRewardedVideoListener(this);

        IronSource.setUserId(userId);

        IronSource.init(activity, ironSourceId, IronSource.AD_UNIT.REWARDED_VIDEO);

    // Consent is set to true unconditionally, after init has been called.
    IronSource.setConsent(true);

    }

    /**
     * Passes the activity's resume to the SDK; the host has to call this and onPause from its own
     * lifecycle callbacks.
     */
    public void onResume(Activity activity){
        IronSource.onResume(activity);

    }

    public void onPause(Activity activity){
        IronSource.onPause(activity);
    }

    public void showRewardedVideo(String placementName) {
        IronSource.showRewardedVideo(placementName);
    }

    public boolean isAdAvailableForPlacement(String placementName) {
        // check both that an ad is available and that the placement is not capped
        return IronSource.isRewardedVideoAvailable() && !IronSource.isRewardedVideoPlacementCapped(placementName);
    }


    // IronSource Rewarded Video Callbacks -----------------------------------------------------------------


    @Override
    public void onRewardedVideoAdOpened() {
        m_native.onNativeRewardedVideoAdOpened();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        m_native.onNativeRewardedVideoClosed();
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean isAvailable) {
        m_native.onNativeRewardedVideoAvailabilityChanged(isAvailable);
    }

    @Override
    public void onRewardedVideoAdStarted() {}

    @Override
    public void onRewardedVideoAdEnded() {}

    /**
     * Unpacks the placement into reward amount, reward name and placement name, in the parameter
     * order of nativeRewardedVideoAdRewarded.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {m_native.onNativeRewardedVideoAdRewarded(placement.getRewardAmount(), placement.getRewardName(), placement.getPlacementName());}

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        m_native.onNativeRewardedVideoAdShowFailed(error.getErrorCode(), error.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {}
}
