/*
 * Validates and holds the plugin's config map, requiring non-empty "gameId" and "baseUrl" string
 * entries and recording the staging flag passed in.
 */
package com.qualetra.sdk.pushmessageplugin;

import com.qualetra.sdk.util.Logger;

import java.util.Map;

/**
 * PushMessagePluginConfig holds the plugin's config values: game ID, base URL and the staging flag.
 */
class PushMessagePluginConfig {
    private static final String CONFIG_PARAMETER_BASE_URL = "baseUrl";
    private static final String CONFIG_PARAMETER_GAME_ID = "gameId";

    private boolean isStagingEnvironment;
    private String baseUrl;
    private String gameId;

    /**
     * Initializes the config
     */
    public boolean initialize(Map<String, Object> configEntries, boolean isStagingEnvironment) {
        // The staging flag is stored even when validation then fails.
        this.isStagingEnvironment = isStagingEnvironment;

        if (configEntries == null) {
            Logger.warn(PushMessagePlugin.LOG_TAG, "Config is null. Aborting! ");
            return false;
        }

        gameId = getStringValue(configEntries, CONFIG_PARAMETER_GAME_ID);
        // A missing game id stops validation before baseUrl is checked, so only one warning is
        // logged.
        if (gameId == null) return false;

        baseUrl = getStringValue(configEntries, CONFIG_PARAMETER_BASE_URL);

        return baseUrl != null;
    }

    String getStringValue(Map<String, Object> configEntries, String key) {
        // A present key whose value is not a String throws ClassCastException on this cast;
        // absent, null and empty values all give null.
        String value = configEntries.containsKey(key) ? (String) configEntries.get(key) : null;
        if (value == null || value.isEmpty()) {
            Logger.warn(PushMessagePlugin.LOG_TAG, "config parameter missing: " + key);
            return null;
        }

        return value;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public boolean isStagingEnvironment() {
        return isStagingEnvironment;
    }
}
