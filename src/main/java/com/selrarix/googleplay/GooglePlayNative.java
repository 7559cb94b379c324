/*
 * Hands connection changes from Java to native code, passing along the native instance handle it
 * was built with.
 */
package com.selrarix.googleplay;

import com.selrarix.base.INativeCallback;

class GooglePlayNative
{
    private long m_nativeInstance;
    private INativeCallback m_nativeCallbacks;

    GooglePlayNative(long nativeInstance, INativeCallback nativeCallbacks)
    {
        m_nativeInstance = nativeInstance;
        m_nativeCallbacks = nativeCallbacks;
    }

    //#region Native callbacks
    public void onConnectionChanged(final boolean isConnected)
    {
        // The native call is queued through INativeCallback instead of being made directly.
        // isConnected is final so the Runnable can capture it.
        m_nativeCallbacks.queueCallback(new Runnable()
        {
            @Override
            public void run()
            {
                nativeOnConnectionChanged(m_nativeInstance, isConnected);
            }
        });
    }
    //#endregion

    //#region Native calls
    private static native void nativeOnConnectionChanged(long nativeInstance, boolean isConnected);
    //#endregion
}
