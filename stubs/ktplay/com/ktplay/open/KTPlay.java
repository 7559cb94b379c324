// Stand-in: KTPlay's SDK (community and sign-in service), with only the calls KtPlayPlugin makes.
// It has started once it has an app key and an activity to show itself in; there is no community
// screen.
package com.ktplay.open;

import android.app.Activity;

public class KTPlay {
    static String appKey;
    private static Activity activity;

    public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
        KTPlay.appKey = appKey;
        KTPlay.activity = activity;
    }

    static boolean isStarted() {
        return appKey != null && activity != null;
    }

    public static void onResume(Activity activity) {
        KTPlay.activity = activity;
    }

    public static void onPause(Activity activity) {
    }
}
