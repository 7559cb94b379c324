// Stand-in: KTPlay's account manager. A login after KTPlay started gives a user made from the
// game user id; one before the start fails with a KTError.
package com.ktplay.open;

public class KTAccountManager {

    public interface KTGameUserLoginListener {
        void onLoginResult(boolean isRegistered, String loginMessage, KTUser user, KTError error);
    }

    private static KTUser user;

    public static boolean isLoggedIn() {
        return user != null;
    }

    public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
        if (KTPlay.appKey == null) {
            listener.onLoginResult(false, null, null,
                    new KTError("not started", "KTPlay has not been started", "call KTPlay.startWithAppKey first"));
            return;
        }
        user = new KTUser(KTPlay.appKey + ":" + gameUserId);
        listener.onLoginResult(true, "logged in as " + gameUserId, user, null);
    }
}
