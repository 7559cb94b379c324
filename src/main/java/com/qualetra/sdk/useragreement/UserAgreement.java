/*
 * Gates the app behind a user agreement whose version comes from the SDK config.
 * checkUserAgreement compares that version with the one stored in default shared preferences. If
 * they differ, it registers activity lifecycle callbacks that track started activities and cover
 * each resumed one with the agreement activity. The agreement UI ends the flow through
 * triggerAcceptCallback, which stores the version, or through triggerQuitCallback, which finishes
 * tracked activities and goes to the home screen. All state is static and shared across these
 * calls.
 */
package com.qualetra.sdk.useragreement;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualetra.sdk.FlareSDKConfig;
import com.qualetra.sdk.FlareSDKConfigReader;
import com.qualetra.sdk.FlareSDKStagingEnvironmentReader;

import java.util.ArrayList;
import java.util.Map;

public class UserAgreement {
    public static final String LOG_TAG = "UserAgreement";
    public static final String KEY_USER_AGREEMENT_ACCEPTED_VERSION = "AcceptedUserAgreementVersion";

    private static final String PLUGIN_NAME = "UserAgreementPlugin";

    /**
     * Agreement version from config; it is 0 when the plugin config or its numeric "version" entry
     * is missing.
     */
    private static int version;
    /**
     * -1 marks the value as not loaded yet; it is also the preference default when no version was
     * ever stored.
     */
    private static int acceptedVersion = -1;
    private static Context context;
    private static Application application;

    private static Activity activity;
    private static Application.ActivityLifecycleCallbacks lifeCycleCallbacks;
    private static ArrayList<Activity> activityList;
    /**
     * The agreement activity, stored when it resumes; while it is set, later launches reorder it
     * to the front instead of stacking another one.
     */
    private static Activity agreementActivity;

    public static void checkUserAgreement(Application application) {
        if (application == null) return;
        UserAgreement.application = application;
        UserAgreement.context = application;
        FlareSDKConfig config = FlareSDKConfigReader.getFlareSDKConfig(application, FlareSDKStagingEnvironmentReader.isStagingEnvironment(application));
        // Reset so checkAccepted reloads the stored version on every call instead of keeping a
        // value from an earlier check.
        acceptedVersion=-1;

        if(!isUserAgreementEnabled(config)) return; // if user agreement disabled in config, don't continue

        version = getUserAgreementVersion(config);

        checkAccepted();

        if(!hasAccepted()) { // only register life cylces, if user has not accepted yet
            registerLifeCycleEvents(application);
        }
    }

    private static boolean isUserAgreementEnabled(FlareSDKConfig config) {
        return config.isPluginEnabled(PLUGIN_NAME);
    }

    private static int getUserAgreementVersion(FlareSDKConfig config) {
        Map<String, Object> userAgreementConfig = config.configForPlugin(PLUGIN_NAME);
        if (userAgreementConfig == null)  return 0;

        Object version = userAgreementConfig.get("version");
        if(version instanceof Number) return ((Number) version).intValue();
        return 0;
    }

    private static boolean hasAccepted(){
        // Exact match only: a stored 2 with a configured version of 3 counts as not accepted, so
        // raising the version asks the user again.
        return acceptedVersion == version;
    }

    /**
     * load the accepted user agreement version from the preferences, if not loaded yet
     */
    private static void checkAccepted() {
        if(acceptedVersion == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            acceptedVersion = prefs.getInt(KEY_USER_AGREEMENT_ACCEPTED_VERSION, -1);
        }
    }

    private static void registerLifeCycleEvents(Application application) {
        // The callback object is built once and reused, so removeLifeCycleListener unregisters the
        // same instance that was registered.
        if (UserAgreement.lifeCycleCallbacks == null) {
            lifeCycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

                @Override
                public void onActivityStarted(Activity activity) {
                    handleActivityStarted(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    handleActivityResumed(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {}

                @Override
                public void onActivityStopped(Activity activity) { }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Destroyed activities leave the list so that quitting only finishes live
                    // ones. The list only exists once an activity has started.
                    if(UserAgreement.activityList != null && UserAgreement.activityList.contains(activity))
                        UserAgreement.activityList.remove(activity);
                }
            };
        }

        application.registerActivityLifecycleCallbacks(UserAgreement.lifeCycleCallbacks);

    }

    private static void handleActivityStarted(Activity activity) {
        if(UserAgreement.activityList == null)
            UserAgreement.activityList = new ArrayList<>();
        if(!UserAgreement.activityList.contains(activity))
            UserAgreement.activityList.add(activity);
    }

    private static void handleActivityResumed(Activity activity) {
        // Acceptance between resumes is noticed here, and the callbacks are detached so nothing
        // more is tracked or covered.
        if(hasAccepted()) {
            removeLifeCycleListener();
        } else {
            // The first branch remembers the resumed activity and launches the agreement activity
            // over it; the other branch keeps the agreement activity for triggerAcceptCallback to
            // finish.
            if (!activity.getLocalClassName().equals(UserAgreementActivity.class.getName())) {
                UserAgreement.activity = activity;
                createDialogActivity(activity);

            } else {
                UserAgreement.agreementActivity = activity;
            }
        }
    }

    private static void removeLifeCycleListener() {
        if (UserAgreement.application != null && UserAgreement.lifeCycleCallbacks != null)
            UserAgreement.application.unregisterActivityLifecycleCallbacks(UserAgreement.lifeCycleCallbacks);
    }

    private static void createDialogActivity(Activity activity) {
        Intent dialogIntent = new Intent(activity, UserAgreementActivity.class);
        // Once an agreement activity exists, it is brought forward rather than created again.
        // SINGLE_TOP also avoids a duplicate when it is already on top, and NO_ANIMATION
        // suppresses the transition.
        if(UserAgreement.agreementActivity != null){
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(dialogIntent);
    }


    public static void setActivity(Activity dialogActivity) {
        UserAgreement.activity = dialogActivity;
    }

    public static Activity getActivity() {
        return UserAgreement.activity;
    }

    public static void triggerAcceptCallback() {
        // Set in memory first so hasAccepted is true on the next resume, which then unregisters
        // the callbacks.
        acceptedVersion = version;

        // Default preferences are per package, so this writes the same file checkAccepted reads;
        // apply saves asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        prefs.edit()
                .putInt(KEY_USER_AGREEMENT_ACCEPTED_VERSION, acceptedVersion)
                .apply();

        if(UserAgreement.application != null) {
            agreementActivity.finish();
        }
    }

    public static void triggerQuitCallback() {
        for (Activity a: UserAgreement.activityList ) {
            a.finish();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the home intent is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);

    }
}
