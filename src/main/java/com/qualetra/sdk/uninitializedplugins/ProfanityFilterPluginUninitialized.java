/*
 * Logs ERROR_MESSAGE and ignores the language; isBlacklisted returns false, so any text counts as
 * not blacklisted.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.profanityfilterplugin.IProfanityFilterPlugin;
import com.qualetra.sdk.util.LoggerInstance;

public class ProfanityFilterPluginUninitialized extends UninitializedPlugin implements IProfanityFilterPlugin {

    private static final LoggerInstance log = new LoggerInstance("ProfanityFilterPlugin");

    @Override
    public void setDisplayLanguage(String languageCode) {
        log.error(ERROR_MESSAGE);
    }

    @Override
    public boolean isBlacklisted(String text) {
        log.error(ERROR_MESSAGE);
        return false;
    }
}
