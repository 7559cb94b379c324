package com.qualetra.sdk;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK configuration, flaresdk.json as Gson parses it: numbers are Doubles, lists ArrayLists
 * and sections maps. Settings such as "logLevel" and "userAttributesPattern" lie at the top level,
 * each plugin's section under "plugins" by the plugin's simple name; a section is enabled by its
 * "enabled" flag.
 */
public class FlareSDKConfig {

    private static final String KEY_PLUGINS = "plugins";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_USER_ATTRIBUTES_PATTERN = "userAttributesPattern";

    private final Map<String, Object> config;

    public FlareSDKConfig(Application application, String configString, boolean isStagingEnvironment) {
        Map<String, Object> parsed = configString == null ? null
                : new Gson().<Map<String, Object>>fromJson(configString, new TypeToken<Map<String, Object>>() {}.getType());
        this.config = parsed != null ? parsed : new HashMap<String, Object>();
    }

    public String getStringSetting(String key) {
        return FlareSDKUtil.getOptionalStringConfig(config, key);
    }

    public String getUserAttributesPattern() {
        return getStringSetting(KEY_USER_ATTRIBUTES_PATTERN);
    }

    /**
     * @return the plugin's own section, or null when the config has none
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> configForPlugin(String pluginName) {
        Object plugins = config.get(KEY_PLUGINS);
        if (!(plugins instanceof Map)) {
            return null;
        }
        Object section = ((Map<String, Object>) plugins).get(pluginName);
        return section instanceof Map ? (Map<String, Object>) section : null;
    }

    public boolean isPluginEnabled(String pluginName) {
        return FlareSDKUtil.isOptionalConfigFlagSet(configForPlugin(pluginName), KEY_ENABLED);
    }
}
