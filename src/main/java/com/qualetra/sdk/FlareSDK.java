/*
 * Core SDK object: the constructor reads the staging flag, sets up logging and configuration, then
 * creates each class in a fixed plugin list by reflection, keeping those that are enabled and that
 * initialize successfully. Loaded plugins are kept in availablePlugins, which the event, purchase,
 * user and activity-lifecycle calls iterate, and some also go into a typed container for direct
 * access. The instance registers itself for the application's activity lifecycle callbacks and
 * forwards each one to every plugin, catching their exceptions. On activity start it also fetches
 * the advertising id, and on resume it applies deeplink user attributes. Debug data lives in one
 * static object shared by all instances.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.brightcoveplugin.BrightcovePlugin;
import com.qualetra.sdk.crashplugin.CrashPlugin;
import com.qualetra.sdk.facebookplugin.FacebookPlugin;
import com.qualetra.sdk.generated.FlareSDKVersion;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.ktplayplugin.KtPlayPlugin;
import com.qualetra.sdk.profanityfilterplugin.ProfanityFilterPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.pushmessageplugin.PushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.social.SocialSystem;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.DefaultLogConfig;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link IFlareSDK} interface, which is the core SDK component. It manages plugin
 * initialization and allows to interact with the logging API and plugins.
 */
public class FlareSDK implements Application.ActivityLifecycleCallbacks, IFlareSDK {

    /**
     * Plugins are created, initialized and appended to availablePlugins in this order, so every
     * broadcast reaches them in this order too. Moving UserAttributesPlugin changes which plugins
     * receive it as their user attributes provider.
     */
    private static final Class[] PLUGIN_CLASSES = {
            SocialSystem.class,
            UserAttributesPlugin.class,
            CrashPlugin.class,
            PushMessagePlugin.class,
            ProfanityFilterPlugin.class,
            FacebookPlugin.class,
            AppsFlyerPlugin.class,
            KtPlayPlugin.class,
            IncubationPlugin.class,
            BrightcovePlugin.class,
    };

    private static final String LOG_TAG = "FlareSDK";
    /**
     * Static, so the platform user id and advertising id recorded here are shared by every
     * FlareSDK instance; getDebugInformation hands out this same object.
     */
    private static final FlareSDKDebug debugInformation = new FlareSDKDebug();

    /**
     * Per-plugin config flag checked by trackPurchase with FlareSDKUtil.isOptionalConfigFlagSet on
     * that plugin's own config section.
     */
    private static final String KEY_CONFIG_PURCHASE_TRACKING_ENABLED = "purchaseTrackingEnabled";
    /**
     * The value must name a LogLevel constant; it is upper-cased first, so "debug" selects
     * LogLevel.DEBUG.
     */
    private static final String KEY_CONFIG_LOG_LEVEL = "logLevel";

    /**
     * Event names and property keys used by the trackPlayerLevel and trackTutorial helper methods.
     */
    private static final String KEY_EVENT_PLAYER_LEVEL = "PlayerLevel";
    private static final String KEY_EVENT_PLAYER_LEVEL_LEVEL = "level";
    private static final String KEY_EVENT_TUTORIAL_STEP = "TutorialStep";
    private static final String KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID = "tutorial_id";
    private static final String KEY_EVENT_TUTORIAL_COMPLETED = "TutorialFinished";

    /**
     * Kept in step with the log config's level; logSignatures reads it, so initLogLevelOverride
     * must run before logSignatures.
     */
    protected LogLevel logLevel;
    protected DefaultLogConfig logConfig;
    /**
     * Holds only plugins that passed the enabled check, were constructed and returned true from
     * initialize, in PLUGIN_CLASSES order.
     */
    protected List<FlareSDKPlugin> availablePlugins;

    private Gson gson = new GsonBuilder().create();
    /**
     * Gson target types: event JSON is decoded into, and tracking attributes are encoded from,
     * string-keyed maps.
     */
    private Type stringToObjectMapType = new TypeToken<Map<String, Object>>() {}.getType();
    private Type stringToStringMapType = new TypeToken<Map<String, String>>() {}.getType();

    /**
     * Set by assignPlugin; stays null when that plugin is disabled or fails to load, which
     * hasNewTrackingUserAttributes and initializeStartupParameters check for.
     */
    private UserAttributesPlugin userAttributesPlugin;

    private FlareSDKConfig sdkConfig;

    /**
     * Typed slots filled by assignPlugin; a slot is never set if its plugin did not load.
     */
    private FlareSDKPluginContainer plugins = new FlareSDKPluginContainer();

    /**
     * Initializes a new instance, using the passed {@link Application} as a base for the context and
     * the received JSON {@code String} as a configuration data source.
     *
     * @param application the application
     * @param configString the JSON configuration.
     */
    FlareSDK(Application application, String configString) {
        // From here on, lifecycle callbacks are forwarded to whatever plugins availablePlugins
        // holds when they arrive.
        application.registerActivityLifecycleCallbacks(this);
        availablePlugins = new ArrayList<>();
        // The staging flag chooses the logger mode, the config, the fallback log level, and is
        // passed to each plugin's initialize.
        final boolean isStagingEnvironment = FlareSDKStagingEnvironmentReader.isStagingEnvironment(
                application);

        // The logger is set up before FlareSDKConfig is built, and the level override reads
        // sdkConfig, so these three calls must stay in this order.
        initLogger(isStagingEnvironment);
        sdkConfig = new FlareSDKConfig(application, configString, isStagingEnvironment);
        initLogLevelOverride(isStagingEnvironment);

        // The parser is a singleton set up with the config's user attribute pattern;
        // initializeStartupParameters later fetches it through getInstance.
        FlareSDKDeeplinkParser.initInstance(sdkConfig.getUserAttributesPattern());

        Logger.info(LOG_TAG,
                String.format(
                        "FlareSDK %s initializing for environment: %s",
                        sdkVersion(),
                        isStagingEnvironment ? "staging" : "live"
                )
        );
        // Runs before plugins load and only logs when the level resolved above is DEBUG.
        logSignatures(application);
        loadPlugins(application, isStagingEnvironment);

        // postInitialization runs only after all plugins are loaded, and only if
        // UserAttributesPlugin was among them.
        if (userAttributesPlugin != null) {
            userAttributesPlugin.postInitialization();
        }
    }

    private void initLogger(boolean isStagingEnvironment) {
        // This config object is the one that initLogLevelOverride and setLogLevel later change.
        logConfig = new DefaultLogConfig();
        Logger.init(isStagingEnvironment);
        Logger.setLogConfig(logConfig);
        Logger.addPrinter(new LogcatPrinter());
    }

    /**
     * Any exception, for example from toUpperCase on the setting's value or from valueOf when no
     * LogLevel constant matches, falls back to the level the log config reports for a debug
     * (staging) or release build. That fallback is only stored in the field, not set on the
     * config.
     */
    private void initLogLevelOverride(boolean isStagingEnvironment) {
        try {
            // Log level override.
            String logLevelConfigString = sdkConfig.getStringSetting(KEY_CONFIG_LOG_LEVEL);
            logLevel = LogLevel.valueOf(logLevelConfigString.toUpperCase());
            logConfig.setLogLevel(logLevel);
        } catch (Exception ex) {
            logLevel = logConfig.getLogLevel(
                    isStagingEnvironment ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE,
                    LOG_TAG
            );
        }
    }

    /**
     * At DEBUG only, logs a Base64 SHA digest of each signing certificate of the app's package.
     * Missing package info or signatures end it quietly, and lookup or digest failures become
     * warnings instead of being thrown.
     */
    private void logSignatures(Application application) {
        if (logLevel == LogLevel.DEBUG) {
            try {
                PackageInfo info = application.getPackageManager().getPackageInfo(
                        application.getApplicationContext().getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
                if (info == null || info.signatures == null) {
                    return;
                }
                for (Signature signature : info.signatures) {
                    // A fresh digest per signature, so each logged hash covers only that
                    // certificate's bytes.
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                    messageDigest.update(signature.toByteArray());
                    Logger.debug(
                            LOG_TAG,
                            "KeyHash: " + Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT)
                    );
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn(LOG_TAG, "Couldn't fetch signature from PackageManager.", e);
            } catch (NoSuchAlgorithmException e) {
                Logger.warn(
                        LOG_TAG,
                        "There seems to be a problem with the runtime MessageDigest setup.",
                        e
                );
            }
        }
    }

    /**
     * Filters each listed class in turn; every skip moves on to the next class, so one failing
     * plugin never stops the others from loading.
     */
    private void loadPlugins(Application application, boolean isStagingEnvironment) {
        FlareSDKPlugin plugin;
        // Load all the plugins.
        for (Class pluginClass : PLUGIN_CLASSES) {

            String pluginName = pluginClass.getName();
            final String simplePluginName = pluginClass.getSimpleName();

            // Classes that are not FlareSDKPlugin subtypes are skipped without a log. Non-optional
            // plugins load whatever the config says; optional ones need isPluginEnabled for their
            // simple class name, for example "FacebookPlugin".
            if (!FlareSDKPlugin.class.isAssignableFrom(pluginClass)) {
                continue;
            }

            // First check if the plugin we would like to initialize is enabled in config.
            if (IFlareSDKOptionalPlugin.class.isAssignableFrom(pluginClass) &&
                    !sdkConfig.isPluginEnabled(simplePluginName)) {
                Logger.info(
                        LOG_TAG,
                        String.format("%s is skipped because it is not enabled in config",
                                simplePluginName));
                continue;
            }

            // Both are reset on each pass so a result from the previous class cannot carry over.
            plugin = null;
            Exception ex = null;
            // Needs a constructor declared with exactly one Application parameter; the four
            // reflection failures are all collected in ex and handled alike below.
            try {
                plugin =
                        (FlareSDKPlugin) pluginClass.getDeclaredConstructor(Application.class)
                                .newInstance(application);
            } catch (NoSuchMethodException e) {
                ex = e;
            } catch (InstantiationException e) {
                ex = e;
            } catch (InvocationTargetException e) {
                ex = e;
            } catch (IllegalAccessException e) {
                ex = e;
            }
            if (ex != null) {
                Logger.warn(LOG_TAG, "Couldn't load plugin: " + simplePluginName, ex);
                continue;
            }

            // Only proceed if the plugin initialized with its configuration.
            boolean initialized = plugin.initialize(sdkConfig.configForPlugin(plugin.getPluginName()),
                    isStagingEnvironment);
            // initialize receives the config section keyed by getPluginName rather than the simple
            // class name used for the enabled check. A false return drops the plugin without any
            // log.
            if (!initialized) {
                continue;
            }
            plugin.setPlatformUserConsumer(this);
            // This runs before assignPlugin, so only plugins listed after a loaded
            // UserAttributesPlugin receive it. SocialSystem and UserAttributesPlugin itself
            // receive null, and so does every plugin when UserAttributesPlugin did not load.
            plugin.setUserAttributesProvider(userAttributesPlugin);

            Logger.info("FlareSDKInit", "Plugin loaded: " + simplePluginName);

            assignPlugin(plugin);
            availablePlugins.add(plugin);
        }
    }

    /**
     * Matches exact classes. AppsFlyerPlugin fills two slots, app invite and marketing
     * attribution. Classes with no branch here, such as FacebookPlugin, CrashPlugin and
     * IncubationPlugin, are reached only through availablePlugins.
     */
    private void assignPlugin(FlareSDKPlugin plugin) {
        if (SocialSystem.class.equals(plugin.getClass())) {
            plugins.setSocialPlugin((SocialSystem) plugin);
        }

        if (UserAttributesPlugin.class.equals(plugin.getClass())) {
            userAttributesPlugin = (UserAttributesPlugin) plugin;
        }

        if (PushMessagePlugin.class.equals(plugin.getClass())) {
            plugins.setPushMessagePlugin((PushMessagePlugin) plugin);
        }

        if (KtPlayPlugin.class.equals(plugin.getClass())) {
            plugins.setKtPlayPlugin((KtPlayPlugin) plugin);
        }

        if (ProfanityFilterPlugin.class.equals(plugin.getClass())) {
            plugins.setProfanityFilterPlugin((ProfanityFilterPlugin) plugin);
        }

        if (AppsFlyerPlugin.class.equals(plugin.getClass())) {
            plugins.setAppInvitePlugin((AppsFlyerPlugin) plugin);
            plugins.setMarketingAttributionPlugin((AppsFlyerPlugin) plugin);
        }

        if (BrightcovePlugin.class.equals(plugin.getClass())) {
            plugins.setBrightcovePlugin((BrightcovePlugin) plugin);
        }
    }

    @Override
    public void setDebugLogging(boolean enabled) {
        // Disabling sets UNDEFINED, not the level chosen at startup.
        setLogLevel(enabled ? LogLevel.DEBUG : LogLevel.UNDEFINED);
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        // Updates both the field and Logger's global config, which initLogger set to logConfig.
        this.logLevel = logLevel;
        Logger.getLogConfig().setLogLevel(logLevel);
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        Logger.info(LOG_TAG, "setPlatformUser: " + platformUserId);
        // This stores the user id; the password is neither recorded nor logged.
        FlareSDK.debugInformation.platformUserId = platformUserId;
        // Every loaded plugin receives the user; an exception from one is logged and the remaining
        // plugins are still called.
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.setPlatformUser(platformUserId, password);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }
    }

    @Override
    public void setGameUserId(String gameUserId) {
        // In this mode the id is not forwarded; FlareIncubationSDK overrides this to pass it to
        // plugins.
        handleUnimplementedMethod("setGameUserId");
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventProperties) {
        // Plugins that are not IFlareSDKEventPlugin are skipped. Exceptions thrown by a plugin are
        // not caught here and reach the caller; the JSON overload below catches them.
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKEventPlugin)) {
                continue;
            }
            ((IFlareSDKEventPlugin) plugin).trackEvent(eventName, eventProperties);
        }
    }

    @Override
    public void trackEvent(String eventName, String eventPropertiesJson) {
        // Any failure, whether malformed JSON or a plugin exception, is caught and logged, so this
        // overload never throws. Gson turns JSON numbers into Double, so {"level":3} arrives as
        // 3.0. A null or empty JSON string gives a null map.
        try {
            Map<String, Object> eventProperties = gson
                    .fromJson(
                            eventPropertiesJson, stringToObjectMapType);
            trackEvent(eventName, eventProperties);
        } catch (Exception ex) {
            Logger.warn(LOG_TAG, ex.toString());
        }
    }

    @Override
    public void trackEvent(String eventName) {
        // The cast selects the Map overload, since a bare null would be ambiguous with the String
        // overload; plugins receive null properties.
        trackEvent(eventName, (Map<String, Object>) null);
    }

    @Override
    public void trackPlayerLevel(int playerLevel) {
        // The level is boxed as an Integer: level 5 sends "PlayerLevel" with {level=5}, unlike the
        // Double that the JSON overload produces.
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put(KEY_EVENT_PLAYER_LEVEL_LEVEL, playerLevel);
        trackEvent(KEY_EVENT_PLAYER_LEVEL, eventProperties);
    }

    @Override
    public void trackTutorialStep(String tutorialId) {
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put(KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID, tutorialId);
        trackEvent(KEY_EVENT_TUTORIAL_STEP, eventProperties);
    }

    @Override
    public void trackTutorialCompleted() {
        // Sent with null properties, through trackEvent(String).
        trackEvent(KEY_EVENT_TUTORIAL_COMPLETED);
    }

    @Override
    public void trackPurchase(double price, String currency, String productId, int quantity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKPurchasePlugin)) {
                continue;
            }
            // The config is looked up again on every purchase. A purchase plugin with no config
            // section, or with the flag unset, is skipped.
            Map<String, Object> config = sdkConfig.configForPlugin(plugin.getPluginName());
            if (config == null) {
                continue;
            }
            if (FlareSDKUtil.isOptionalConfigFlagSet(config, KEY_CONFIG_PURCHASE_TRACKING_ENABLED)) {
                ((IFlareSDKPurchasePlugin) plugin).trackPurchase(price, currency, productId, quantity);
            }
        }
    }

    @Override
    public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
        handleUnimplementedMethod("validateReceipt");
    }

    @Override
    public boolean hasNewTrackingUserAttributes() {
        // userAttributesPlugin is null when that plugin is not loaded; then there are none to
        // fetch with getTrackingUserAttributes.
        return userAttributesPlugin != null && userAttributesPlugin.hasNewTrackingUserAttributes();
    }

    @Override
    public String getTrackingUserAttributes() {
        // Unlike hasNewTrackingUserAttributes, this method does not check userAttributesPlugin for
        // null, so call it only when that plugin is loaded, for example after
        // hasNewTrackingUserAttributes returned true.
        Map<String, Object> attributes = userAttributesPlugin.getTrackingUserAttributes();
        return gson.toJson(attributes, stringToObjectMapType);
    }

    @Override
    public FlareSDKDebug getDebugInformation() {
        return debugInformation;
    }

    private void initializeStartupParameters(Activity activity) {
        // Runs on every resume, so a proxy activity resumed with the same intent extracts and
        // sends the same deeplink attributes again.
        if (!(activity instanceof FlareSDKDeeplinkProxy)) {
            return;
        }
        // Extract the user attributes from the deeplink the activity was started with.
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        FlareSDKDeeplinkParser parser = FlareSDKDeeplinkParser.getInstance();
        Map<String, Object> attributes = parser.extractUserAttributesFromDeeplink(data);
        // Without a loaded UserAttributesPlugin the attributes are dropped.
        if (userAttributesPlugin != null) {
            userAttributesPlugin.updateUserAttributes(attributes);
        }
    }

    @Override
    @Deprecated
    public ISocialSystem getSocialSystem() {
        // The deprecated getters all delegate to the plugin container.
        return getPlugins().getSocialPlugin();
    }

    @Override
    @Deprecated
    public IPushMessagePlugin getPushMessagePlugin() {
        return getPlugins().getPushMessagePlugin();
    }

    @Override
    @Deprecated
    public IKtPlayPlugin getKtPlayPlugin() {
        return getPlugins().getKtPlayPlugin();
    }

    /**
     * Returns the plugin container with all the loaded plugins.
     *
     * @return the plugin container
     */
    @Override
    public FlareSDKPluginContainer getPlugins() {
        return plugins;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each lifecycle broadcast catches exceptions per plugin and logs only their toString, so
        // one failing plugin does not keep the callback from the rest.
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityCreated(activity, savedInstanceState);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStarted(activity);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }

        // Runs after plugins have seen the start; the fetch is started at most once because
        // deviceId stays non-null afterwards.
        fetchAdvertisingId(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityResumed(activity);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }

        // Deeplink attributes are applied only after all plugins have handled the resume.
        initializeStartupParameters(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityPaused(activity);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStopped(activity);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivitySaveInstanceState(activity, outState);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityDestroyed(activity);
            } catch (Exception ex) {
                Logger.warn(LOG_TAG, ex.toString());
            }
        }
    }

    /**
     * Only logs a warning; the call returns normally.
     */
    protected void handleUnimplementedMethod(String methodName) {

        Logger.warn(LOG_TAG,
                "This method (" + methodName + ") has no effect in the current FlareSDK mode");
    }

    private static void fetchAdvertisingId(final Activity activity) {
        // deviceId acts as a one-shot guard: "Fetching" is set before the thread starts, so later
        // starts return here at once. If the fetch fails or yields null, the value stays
        // "Fetching".
        if (FlareSDK.debugInformation.deviceId != null) {
            return;
        }

        FlareSDK.debugInformation.deviceId = "Fetching";

        // 'getAdvertisingIdInfo' blocks, so it runs on its own thread instead of the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);

                    // The id is written on the UI thread, where the lifecycle callbacks that read
                    // and set deviceId also run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adInfo != null) {
                                FlareSDK.debugInformation.deviceId = adInfo.getId();
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Failures only print a stack trace, and deviceId keeps "Fetching".
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private void setLogLevel(String logLevelString) {
        // Upper-cases the name before valueOf, so "debug" selects DEBUG; a name that matches no
        // constant throws IllegalArgumentException.
        setLogLevel(LogLevel.valueOf(logLevelString.toUpperCase()));
    }

    @Override
    public String sdkVersion() {
        // Taken from the generated FlareSDKVersion class; the constructor also prints it in the
        // startup log.
        return FlareSDKVersion.FLARE_SDK_VERSION_NAME;
    }
}
