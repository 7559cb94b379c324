/*
 * Builds the SDK from the app's packaged config through FlareSDKConfigReader and checks three
 * plugins that load with it. The user-attributes plugin collects device values and link
 * parameters. The profanity filter checks words against per-language lists. The social plugin
 * opens pages and shares links. Robolectric's shadow package manager controls which intents
 * resolve, and its queue of started activities shows what the plugins launched.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.qualetra.sdk.profanityfilterplugin.IProfanityFilterPlugin;
import com.qualetra.sdk.social.ISocialSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkPluginsTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** An activity launched by a link that carries user attributes. */
    public static class LinkActivity extends Activity implements FlareSDKDeeplinkProxy {
    }

    private IFlareSDK sdk() {
        return new FlareSDKBuilder(application, FlareSDKConfigReader.readConfig(application)).build();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void userAttributesComeFromTheDeviceAndTheLaunchingLink() {
        IFlareSDK sdk = sdk();
        Robolectric.buildActivity(LinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("monsterio://open?campaign=spring&source=ad"))).setup();

        // The campaign and source query parameters become attributes with the same names. Reading
        // the attributes clears the new flag, so it is true before the read and false after it.
        assertTrue(sdk.hasNewTrackingUserAttributes());
        Map<String, Object> attributes = new Gson().fromJson(sdk.getTrackingUserAttributes(), Map.class);
        assertEquals("1.1.1", attributes.get("client_version"));
        assertEquals("Android", attributes.get("device_platform"));
        assertEquals("spring", attributes.get("campaign"));
        assertEquals("ad", attributes.get("source"));
        assertFalse(sdk.hasNewTrackingUserAttributes());

        // A plain activity's link is not read.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("monsterio://open?campaign=fall"))).setup();
        assertFalse(sdk.hasNewTrackingUserAttributes());

        // Without an app version a second SDK has no attributes plugin: it drops the link, the first reads it.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = null;
        IFlareSDK without = sdk();
        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("monsterio://open?campaign=fall"))).setup();
        assertTrue(sdk.hasNewTrackingUserAttributes());
        assertFalse(without.hasNewTrackingUserAttributes());
    }

    @Test
    public void profanityFilterReadsTheLanguagesWordListAndEnglish() {
        IProfanityFilterPlugin filter = sdk().getPlugins().getProfanityFilterPlugin();
        // Until a display language is set, no word is blacklisted.
        assertFalse("no language yet", filter.isBlacklisted("shit"));
        filter.setDisplayLanguage("EN-us");
        // The language code matches regardless of case, and the word matches after surrounding
        // spaces are trimmed and case is ignored. A null word gives false.
        assertTrue(filter.isBlacklisted(" Shit "));
        assertFalse(filter.isBlacklisted("monster"));
        assertFalse(filter.isBlacklisted(null));
        // No German list here: the English one still applies.
        filter.setDisplayLanguage("de");
        assertTrue(filter.isBlacklisted("bastard"));
        // A null language switches filtering off again, including the English list.
        filter.setDisplayLanguage(null);
        assertFalse(filter.isBlacklisted("bastard"));
    }

    @Test
    public void socialPagesFallBackToTheNextLinkAndLinksAreShared() {
        ISocialSystem social = sdk().getPlugins().getSocialPlugin();
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/monsterio"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        // Only this web intent resolves, to a made-up browser, so no app intent for the page can
        // start.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(browser, info);

        // No app opens the first link, the browser opens the second.
        assertTrue(social.openSocialPage("facebook", "monsterio"));
        assertEquals("https://www.facebook.com/monsterio", shadowOf(application).getNextStartedActivity().getDataString());
        // False is returned whenever nothing could be started.
        assertFalse(social.openSocialPage("twitter", "monsterio"));
        assertFalse(social.openSocialPage("myspace", "monsterio"));

        social.shareLinkWithDescription("https://monsterio.example/invite", "Play with me");
        Intent chooser = shadowOf(application).getNextStartedActivity();
        // The share goes out wrapped in a chooser, and the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://monsterio.example/invite", share.getStringExtra(Intent.EXTRA_TEXT));
        // Text that is not a URL starts no activity at all.
        social.shareLinkWithDescription("not a url", "Play with me");
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
