/*
 * Wraps each rewarded-video event in a Runnable and hands it to INativeCallback.queueCallback. The
 * matching static native method then runs when the callback owner runs its queue, not on the
 * thread that reported the event. IronSourceController calls one public method per event.
 */
package com.jaldevan.ironsource;

import com.selrarix.base.INativeCallback;

// Since this class is posting callbacks on the native thread, please don't implement any java callbacks here, 
// Use IronSourceController instead
public class IronSourceNative {

    /**
     * Receives every queued Runnable; it is set once in the constructor and never replaced.
     */
    private INativeCallback m_nativeCallbacks;

    // native methods
    private static native void nativeRewardedVideoOpened();
    private static native void nativeRewardedVideoClosed();
    private static native void nativeRewardedVideoAvailabilityChanged(boolean available);
    private static native void nativeRewardedVideoAdRewarded(int rewardAmount, String rewardName, String placement);
    private static native void nativeRewardedVideoAdShowFailed(int errorCode, String errorString);

    public IronSourceNative(INativeCallback callbacks) {
        m_nativeCallbacks = callbacks;
    }

    public void onNativeRewardedVideoAdOpened() {
        m_nativeCallbacks.queueCallback(new Runnable() {
            public void run() { nativeRewardedVideoOpened(); }
        });
    }

    public void onNativeRewardedVideoClosed() {
        m_nativeCallbacks.queueCallback(new Runnable() {
            @Override
            public void run() {
                nativeRewardedVideoClosed();
            }
        });
    }

    public void onNativeRewardedVideoAvailabilityChanged(final boolean available) {
        m_nativeCallbacks.queueCallback(new Runnable() {
            @Override
            public void run() {
                nativeRewardedVideoAvailabilityChanged(available);
            }
        });
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them, which fixes their
     * values when the event is queued rather than when it runs.
     */
    public void onNativeRewardedVideoAdRewarded(final int rewardAmount, final String rewardName, final String placement) {
        m_nativeCallbacks.queueCallback(new Runnable() {
            @Override
            public void run() {
                nativeRewardedVideoAdRewarded(rewardAmount, rewardName, placement);
            }
        });
    }

    public void onNativeRewardedVideoAdShowFailed(final int errorCode, final String errorString) {
        m_nativeCallbacks.queueCallback(new Runnable() {
            @Override
            public void run() {
                nativeRewardedVideoAdShowFailed(errorCode, errorString);
            }
        });
    }
}
