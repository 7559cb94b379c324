/*
 * setRegion only logs ERROR_MESSAGE and returns false for any region.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.util.LoggerInstance;

public class KtPlayPluginUninitialized extends UninitializedPlugin implements IKtPlayPlugin {

    private static final LoggerInstance log = new LoggerInstance("KtPlayPlugin");

    @Override
    public boolean setRegion(String region) {
        log.error(ERROR_MESSAGE);
        return false;
    }
}
