// Stand-in: KTPlay's account manager. A login after KTPlay started gives a user of the app key
// made from the game user id; one before the start fails with a KTError.
package com.ktplay.open;

public class KTAccountManager {

    public interface KTGameUserLoginListener {
        void onLoginResult(boolean isRegistered, String loginMessage, KTUser user, KTError error);
    }

    private static KTUser user;
    private static String userAppKey;

    /** Whether a user of the app key KTPlay started with is logged in. */
    public static boolean isLoggedIn() {
        return user != null && userAppKey.equals(KTPlay.appKey);
    }

    public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
        if (!KTPlay.isStarted()) {
            listener.onLoginResult(false, null, null,
                    new KTError("not started", "KTPlay has not been started", "start KTPlay with an activity first"));
            return;
        }
        userAppKey = KTPlay.appKey;
        user = new KTUser(userAppKey + ":" + gameUserId);
        listener.onLoginResult(true, "logged in as " + gameUserId, user, null);
    }
}
