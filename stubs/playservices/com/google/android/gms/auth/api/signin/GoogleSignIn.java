// Stand-in: Google sign-in's entry points. The account picker answers the sign-in intent with the
// chosen account's name (extra authAccount); that account is then kept on the device for silent
// sign-ins. No answer means the user cancelled.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    private static Context context;

    static SharedPreferences accounts(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String clientId = data.getStringExtra(GoogleSignInClient.EXTRA_CLIENT_ID);
        accounts(context).edit().putString(clientId, accountName).apply();
        return new Task<>(new GoogleSignInAccount(clientId, accountName), null);
    }
}
