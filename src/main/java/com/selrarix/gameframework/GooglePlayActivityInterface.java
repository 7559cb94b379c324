/*
 * Adapts a GameActivity to the IGooglePlayActivityInterface contract by forwarding every request
 * to the one activity given at construction. The activity itself is returned as both the Activity
 * and the IPreferences. The handler, the native callback queue and the registration of
 * activity-result listeners come from the activity's own methods, so listeners added here receive
 * the same results as those registered on the activity directly.
 */
package com.selrarix.gameframework;

import android.app.Activity;
import android.os.Handler;

import com.selrarix.base.IActivityResultListener;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;
import com.selrarix.googleplay.IGooglePlayActivityInterface;

class GooglePlayActivityInterface implements IGooglePlayActivityInterface {

    private GameActivity m_gameActivity;

    public GooglePlayActivityInterface(GameActivity activity) {
        m_gameActivity = activity;
    }

    @Override
    public Activity getActivity()
    {
        return m_gameActivity;
    }

    @Override
    public Handler getHandler()
    {
        return m_gameActivity.getHandler();
    }

    @Override
    public IPreferences getPreferences()
    {
        return m_gameActivity;
    }

    @Override
    public INativeCallback getNativeCallbacks()
    {
        return m_gameActivity.getNativeCallbacks();
    }

    @Override
    public void addActivityResultListener(IActivityResultListener listener)
    {
        m_gameActivity.addActivityResultListener(listener);
    }

    @Override
    public void removeActivityResultListener(IActivityResultListener listener)
    {
        m_gameActivity.removeActivityResultListener(listener);
    }
}
