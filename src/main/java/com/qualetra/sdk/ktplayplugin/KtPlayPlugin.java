/*
 * Connects the SDK's platform user to a KTPlay account, using app keys read from the "appKeys"
 * config map, which holds one key set per region. With one key set, initialize loads the "default"
 * set at once. With several, it waits for setRegion to pick one. KTPlay is started and the user
 * logged in only once both a loaded key set and a platform user id exist, and setPlatformUser and
 * setRegion may arrive in either order, so whichever comes second triggers the start. A failed
 * login is retried after one second through a Handler that calls back into this class. A
 * successful login reports the KTPlay user id, app id and region to the user attributes provider.
 */
package com.qualetra.sdk.ktplayplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Message;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.util.LoggerInstance;
import com.ktplay.open.KTAccountManager;
import com.ktplay.open.KTError;
import com.ktplay.open.KTPlay;
import com.ktplay.open.KTUser;

import java.util.HashMap;
import java.util.Map;

public class KtPlayPlugin extends FlareSDKPlugin implements
IFlareSDKOptionalPlugin, IKtPlayPlugin, Handler.Callback {
    /**
     * Key looked up in appKeys when only one key set is configured, and the region reported in
     * user attributes when no region choice was needed.
     */
    private static final String DEFAULT_REGION = "default";
    /**
     * The "what" code of retry messages; handleMessage ignores it and only runs the Runnable
     * carried in obj.
     */
    private static final int FAILED_LOGIN_RESCHEDULE_TYPE = 0;

    private String appKey;
    private String appSecret;
    private String appId;
    private String platformUserId;
    private IFlareSDKUserAttributesProvider userAttributesProvider;
    /**
     * Region name mapped to a key-set map holding "appKey", "appSecret" and "appId" strings.
     */
    private Map<String, Object> appKeyConfig;
    /**
     * Set at most once by setRegion and never cleared.
     */
    private String region;
    /**
     * True only when appKeys holds more than one key set; startKtPlay then also requires that a
     * key set has been loaded.
     */
    private boolean isRegionNeeded;
    /**
     * The last resumed activity, passed to KTPlay.startWithAppKey; it stays null until
     * onActivityResumed has run once.
     */
    private Activity activity;
    private static LoggerInstance log = new LoggerInstance("KtPlayPlugin");
    /**
     * Bound to the Looper of the thread that constructs the plugin, so retry logins run on that
     * thread.
     */
    private final Handler failedLoginRetryScheduler = new Handler(this);

    public KtPlayPlugin(Application application) {
        super(application);
    }

    @Override
    public void setPlatformUser(String userId, String authToken) {
        // Stored before startKtPlay, which checks it, and kept so that a later setRegion can log
        // this user in.
        this.platformUserId = userId;
        if(startKtPlay()) {
            login(userId);
        }
    }

    @Override
    public boolean setRegion(String region){
        // The first call wins: the region is stored before its key set is checked, so even a
        // region without a key set blocks every later call.
        if(this.region != null){
            log.warn(String.format(
                "region has already been set to %s, not setting to %s",
                this.region,
                region
            ));
            return false;
        }

        this.region = region;
        // For example, with appKeys {"eu": ..., "cn": ...}, setRegion("cn") loads the cn keys and
        // then starts KTPlay and logs in if a user is already known. It returns true even when no
        // user is known yet.
        if(setKtPlayData(region)) {
            if (startKtPlay()) {
                login(this.platformUserId);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        appKeyConfig = (Map<String, Object>)config.get("appKeys");
        if(appKeyConfig == null){
            log.warn("Plugin is enabled but config is missing");
            return false;
        }

        // An empty map also falls through and fails in setKtPlayData, while a single key set is
        // only found if it is stored under "default".
        if(appKeyConfig.size() > 1){
            // We have multiple sets of keys, so we don't know until the
            // caller tells us what region it is.
            isRegionNeeded = true;
            return true;
        }

        return setKtPlayData(DEFAULT_REGION);
    }

    /**
     * Copies the three key strings of the given region into the fields only if all three are
     * non-empty, so a failed call leaves any earlier keys unchanged.
     */
    private boolean setKtPlayData(String region) {
        Map<String, Object> keySet = (Map<String, Object>) appKeyConfig.get(region);
        if(keySet == null) {
            log.warn("Plugin is enabled but default config is missing");
            return false;
        }

        String key = (String)keySet.get("appKey");
        String secret = (String) keySet.get("appSecret");
        String id = (String) keySet.get("appId");

        if(key== null || key.isEmpty() || secret == null || secret.isEmpty() || id == null || id.isEmpty()) {
            log.warn("Plugin is enabled but config is missing");
            return false;
        }

        appKey = key;
        appSecret = secret;
        appId = id;

        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Forwarded to KTPlay on every resume and pause, and the resumed activity is kept for
        // startKtPlay.
        super.onActivityResumed(activity);
        this.activity = activity;
        KTPlay.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        KTPlay.onPause(activity);
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning true marks each message as handled, whether or not it carried a Runnable.
        if(message.obj != null && message.obj instanceof Runnable) {
            ((Runnable)message.obj).run();
        }
        return true;
    }

    private void login(final String userId) {
        // Skipped when already logged in, which also ends a chain of retries once a login has
        // succeeded.
        if(!KTAccountManager.isLoggedIn()) {
            // Captured when the call is made, for the attributes sent on success; when a region is
            // needed, startKtPlay only passes after setRegion has run, so the region is set by
            // then.
            final String region = isRegionNeeded ? this.region : DEFAULT_REGION;
            final String appId = this.appId;

            KTAccountManager.loginWithGameUser(userId, new KTAccountManager.KTGameUserLoginListener() {
                @Override
                public void onLoginResult(boolean isRegistered, String loginMessage, KTUser ktUser, KTError ktError) {
                    if(ktError != null){
                        log.error(String.format(
                            "Login failed with error %s: %s - %s",
                            ktError.failureReason,
                            ktError.description,
                            ktError.recoverySuggestion
                        ));
                        // Schedules login with the same user id again, and each failure schedules
                        // the next attempt, with no limit on the number of tries.
                        final Message message = failedLoginRetryScheduler.obtainMessage(
                            FAILED_LOGIN_RESCHEDULE_TYPE,
                            new Runnable() {
                                @Override
                                public void run()
                                {
                                    login(userId);
                                }
                            }
                        );
                        failedLoginRetryScheduler.sendMessageDelayed(message, 1000);
                        return;
                    }

                    log.info(String.format("Login result: %s", loginMessage));
                    // Attributes are sent only if a provider was set before the login result
                    // arrives.
                    if(userAttributesProvider != null) {
                        Map<String, Object> attributes = new HashMap<String, Object>();
                        attributes.put("ktplay_user_id", ktUser.getUserId());
                        attributes.put("ktplay_app_id", appId);
                        attributes.put("ktplay_region", region);
                        userAttributesProvider.updateUserAttributes(attributes);
                    }
                }
            });
        }
    }

    private boolean startKtPlay() {
        // Proceeds only when the region is not needed or the key set of the chosen one is loaded,
        // and a platform user is known.
        if(!isRegionNeeded || appKey != null){
            if(this.platformUserId != null) {
                // Every call that passes the checks starts KTPlay again, for example each time
                // setPlatformUser is called.
                KTPlay.startWithAppKey(activity, appKey, appSecret);
                return true;
            }
        }

        return false;
    }
}
