package com.qualetra.sdk.social;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.URLUtil;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.util.Logger;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

/**
 * Config maps a social identifier to a list of URL format strings. It is set in initialize.
 */
public class SocialSystem extends FlareSDKPlugin implements ISocialSystem {

    private static final String LOG_TAG = "SocialSystem";

    private Map<String, Object> config;

    public SocialSystem(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        this.config = config;
        return true;
    }

    public boolean openSocialPage(String identifier, String userName) {
        //configuration is received like:
        //{ "identifier" : [ "oneUrlFormatString%sOneUrlEnding", "anotherUrlFormatString%sAnotherUrlEnding" ]}
        List<String> candidates = (List<String>) config.get(identifier);

        // if there is no configuration for the identifier
        if(candidates == null) {
            Logger.warn(LOG_TAG, String.format("Couldn't read social configuration for %s.", identifier));
            return false;
        }

        // Candidates are tried in order and the first one that both formats and opens wins. For
        // example, ["a%sb", "c%sd"] with userName "x" tries "axb", then "cxd".
        for(String formatString : candidates) {
            String url;

            try {
                //try to build the URL string
                url = String.format(formatString, userName);
            } catch(IllegalFormatException e) {
                Logger.warn(LOG_TAG, String.format("Couldn't build social URL for %s.", identifier));
                //the placeholder probably doesn't match - try next format string
                continue;
            }

            //it doesn't matter whether the configuration is wrong or whether the page can't be delivered for whatever reason: the next URL is the fallback.
            if(openUrl(url)) {
                return true;
            }
        }

        return false;
    }

    // shorthand - no error handling needed as it would return false either way
    public boolean openSocialPageWithUrl(String preferredUrl) {
        return openSocialPageWithUrl(preferredUrl, null);
    }

    public boolean openSocialPageWithUrl(String preferredUrl, String fallbackUrl) {
        if (openUrl(preferredUrl)) {
            return true;
        }

        // A null or empty fallback returns false through openUrl's check.
        return openUrl(fallbackUrl);
    }

    private boolean openUrl(String url) {
        if(url == null || url.length() == 0) {
            return false;
        }

        PackageManager pm = application.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because the activity is started from the Application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Returns false without throwing when no app can handle the URL. The catch below still
        // covers a failing startActivity.
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            return false;
        }

        try {
            application.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn(LOG_TAG, String.format("Couldn't open URL: %s", url), e);
            return false;
        }
    }

    /**
     * Opens the Android share view with the given URL and a description.
     *
     * @param url the URL which will be put into the text field view
     * @param description the sharer's description to accompany the URL
     */
    @Override
    public void shareLinkWithDescription(String url, String description) {
        // An invalid URL only logs an error; callers get no return value telling them nothing was
        // shared.
        if (!URLUtil.isValidUrl(url)) {
            Logger.error(LOG_TAG, String.format("%s is not a valid URL!", url));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, description);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        // The description is used both as the share subject and as the chooser title.
        Intent newIntent = Intent.createChooser(shareIntent, description);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(newIntent);
    }
}
