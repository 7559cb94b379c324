// Stand-in: a signed-in Google account; its id token is made from the requested client id and
// the account name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String serverClientId, String accountName) {
        this.idToken = serverClientId + ":" + accountName;
    }

    public String getIdToken() {
        return idToken;
    }
}
