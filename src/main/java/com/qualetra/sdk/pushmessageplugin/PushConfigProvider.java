/*
 * Builds a PushMessageConfig straight from the app's config file and manifest meta-data, without a
 * running plugin instance. The environment comes from the FlareSDKLiveEnvironment meta-data flag.
 * The config text is read and parsed, its PushMessagePlugin section is taken, and that section
 * initializes the config.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.content.pm.PackageManager;

import com.qualetra.sdk.FlareSDKConfig;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.util.Logger;

import java.util.Map;

/**
 * Provides an instance of PushMessageConfig based on the FlareSDKConfig
 */
public class PushConfigProvider {

    /**
     * Returns null when the SDK config or its PushMessagePlugin section is missing or incomplete.
     */
    public static PushMessageConfig getPushMessageConfig(Application application) {
        PushMessageConfig config = new PushMessageConfig();

        // Staging is the default when the meta-data lookup throws.
        boolean useStaging = true;

        try {
            // A live flag of true means staging is false.
            useStaging = !FlareSDKMetaDataParser.getBoolean(application, "FlareSDKLiveEnvironment");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("PushMessagePlugin", "Error while getting FlareSDKLiveEnvironment from metadata", e);
        }

        Map<String, Object> pluginConfig = getPluginConfig(application, useStaging);
        if (pluginConfig == null)
            return null;


        // Returns null when initialize fails, for example when no small icon is configured.
        return config.initialize(pluginConfig, useStaging) ? config : null;
    }

    private static Map<String, Object> getPluginConfig(Application application, boolean useStaging) {
        String configString = FlareSDKConfigReader.readConfig(application);

        if (configString == null)
            return null;

        FlareSDKConfig config = new FlareSDKConfig(application, configString, useStaging);
        // The section is looked up by the simple class name, "PushMessagePlugin".
        return config.configForPlugin(PushMessagePlugin.class.getSimpleName());
    }
}
