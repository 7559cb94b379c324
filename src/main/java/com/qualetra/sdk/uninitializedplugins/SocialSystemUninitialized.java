/*
 * Implements ISocialSystem so that each method only logs ERROR_MESSAGE under "SocialSystem". The
 * three openers return false as if no URL could be opened, and shareLinkWithDescription opens no
 * share view.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.util.LoggerInstance;

public class SocialSystemUninitialized extends UninitializedPlugin implements ISocialSystem {

    private static final LoggerInstance log = new LoggerInstance("SocialSystem");

    @Override
    public boolean openSocialPage(String identifier, String userName) {
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public boolean openSocialPageWithUrl(String preferredUrl, String fallbackUrl) {
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public boolean openSocialPageWithUrl(String preferredUrl) {
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public void shareLinkWithDescription(String url, String description) {
        log.error(ERROR_MESSAGE);
    }
}
