/*
 * Implements IAppInvitePlugin so that every method only logs ERROR_MESSAGE under the tag
 * "AppsFlyerPlugin"; no listener is stored or called.
 */
package com.qualetra.sdk.uninitializedplugins;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.qualetra.sdk.IAppInvitePlugin;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.Map;

public class AppInvitePluginUninitialized extends UninitializedPlugin implements IAppInvitePlugin {

    private static final LoggerInstance log = new LoggerInstance("AppsFlyerPlugin");

    @Override
    public void setAppInviteDataListener(@NonNull IAppInviteDataListener appInviteListener) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }

    @Override
    public void requestAppInviteLink(@NonNull IAppInviteLinkListener appInviteLinkListener) {
        // Delegates with null data, so the one-argument call logs exactly once, through the
        // two-argument version.
        requestAppInviteLink(appInviteLinkListener, null);
    }

    @Override
    public void requestAppInviteLink(@NonNull IAppInviteLinkListener appInviteLinkListener, @Nullable Map<String, String> data) {
        log.error(UninitializedPlugin.ERROR_MESSAGE);
    }
}
