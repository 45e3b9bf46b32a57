// Stand-in for Google Sign-In (the sign-in service can't be had here). Nobody is signed in at
// first. The sign-in screen's result Intent carries the chosen name in the extra
// AccountManager.KEY_ACCOUNT_NAME ("authAccount"); that account is kept as the last signed-in one
// for the process. A result without a name is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return new Task<>(null, new ApiException("Sign-in was cancelled."));
        }
        lastSignedInAccount = new GoogleSignInAccount(name);
        return new Task<>(lastSignedInAccount, null);
    }
}
