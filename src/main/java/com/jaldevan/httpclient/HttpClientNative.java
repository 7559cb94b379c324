package com.jaldevan.httpclient;

import com.selrarix.base.INativeCallback;

/**
 * Bridges HTTP results from the worker thread to native code.
 */
class HttpClientNative {
    private INativeCallback m_nativeCallbacks;

    // with the appropriate java include and class name, javah will auto-generate
    // the function name for this function
    private static native void nativeSetResponse(long userData, int responseCode, String mimeType, byte[] result);

    HttpClientNative(INativeCallback nativeCallbacks)
    {
        m_nativeCallbacks = nativeCallbacks;
    }

    /**
     * Queued through INativeCallback, so nativeSetResponse runs when that queue is drained, not on
     * the HTTP thread.
     */
    public void setResponse(final long userData, final int responseCode, final String mimeType, final byte[] result)
    {
        m_nativeCallbacks.queueCallback(new Runnable() {
            public void run() {
                nativeSetResponse(userData, responseCode, mimeType, result);
            }
        });
    }
}
