// Stand-in: Google sign-in. A silent sign-in needs a network connection and an account chosen
// on this device before; the sign-in intent asks the account picker (Play services) for one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_CLIENT_ID = "serverClientId";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * The returned task has always finished here, whereas Play services may hand back one still
     * running; the account comes from this app's preferences, keyed by the server client id.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new Task<>(null, new ApiException(CommonStatusCodes.NETWORK_ERROR));
        }
        String accountName = GoogleSignIn.accounts(activity).getString(options.serverClientId, null);
        if (accountName == null) {
            return new Task<>(null, new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return new Task<>(new GoogleSignInAccount(options.serverClientId, accountName), null);
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms").putExtra(EXTRA_CLIENT_ID, options.serverClientId);
    }
}
