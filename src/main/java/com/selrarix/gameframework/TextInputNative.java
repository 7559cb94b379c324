/*
 * Defers the keyboard-closed notice to native code by queuing a Runnable on an INativeCallback, so
 * nativeOnKeyboardClosed runs when that queue is drained, as GameThread does between updates.
 */
package com.selrarix.gameframework;

import com.selrarix.base.INativeCallback;

/**
 * Special native functions for the TextInput module
 */

class TextInputNative
{
    TextInputNative(INativeCallback nativeCallbacks)
    {
        m_nativeCallbacks = nativeCallbacks;
    }

    private INativeCallback m_nativeCallbacks;


    public void onKeyboardClosed()
    {
        m_nativeCallbacks.queueCallback(new Runnable() {
            @Override
            public void run()
            {
                nativeOnKeyboardClosed();
            }
        });
    }

    private static native void nativeOnKeyboardClosed();
};
