// Stand-in: KTPlay's SDK (community and sign-in service), with only the calls KtPlayPlugin makes.
// Starting it with an app key makes logins possible; there is no community screen.
package com.ktplay.open;

import android.app.Activity;

public class KTPlay {
    static String appKey;

    public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
        KTPlay.appKey = appKey;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
