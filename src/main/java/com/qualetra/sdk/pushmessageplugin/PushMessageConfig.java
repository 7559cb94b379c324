/*
 * Adds notification settings to the base plugin config. The base config must initialize first. The
 * small icon is required, while the large icon, main activity and priority are optional.
 */
package com.qualetra.sdk.pushmessageplugin;

import java.util.Map;

/**
 * The configuration for the push message plugin
 */
class PushMessageConfig extends PushMessagePluginConfig {
    private static final String CONFIG_PARAMETER_SMALL_ICON = "pushNotificationSmallIcon";
    private static final String CONFIG_PARAMETER_LARGE_ICON = "pushNotificationLargeIcon";
    private static final String CONFIG_PARAMETER_MAIN_ACTIVITY = "pushNotificationMainActivity";
    private static final String CONFIG_PARAMETER_PUSH_PRIORITY = "pushMessagePriority";

    String pushNotificationSmallIcon;
    String pushNotificationLargeIcon;
    String pushNotificationMainActivity;
    int pushMessagePriority;

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        if (!super.initialize(config, isStagingEnvironment))
            return false;

        pushNotificationSmallIcon = getStringValue(config, CONFIG_PARAMETER_SMALL_ICON);
        // Without a small icon the whole config fails, so PushConfigProvider returns null.
        if (pushNotificationSmallIcon == null)
            return false;

        pushNotificationLargeIcon = getStringValue(config, CONFIG_PARAMETER_LARGE_ICON);
        pushNotificationMainActivity = getStringValue(config, CONFIG_PARAMETER_MAIN_ACTIVITY);

        // When absent, the priority keeps the int default of 0.
        if (config.containsKey(CONFIG_PARAMETER_PUSH_PRIORITY)) {
            // The value must be a Double; intValue truncates it, so 1.9 becomes 1.
            Double priority = (Double) config.get(CONFIG_PARAMETER_PUSH_PRIORITY);
            pushMessagePriority = priority.intValue();
        }

        return true;
    }
}
