// Stand-in for Google Sign-In's GoogleSignIn (Google Sign-In needs Google Play services on a device): the client, the account from the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501; // GoogleSignInStatusCodes.SIGN_IN_CANCELLED

    // the account that signed in last, remembered across app starts as Google Play services does; null after sign-out
    static GoogleSignInAccount sLastSignedInAccount;

    private GoogleSignIn() {
    }

    /**
     * Both arguments are ignored; the SDK's client signs in with the given options.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The sign-in screen returns its intent with the account when the player signs in, and no intent when the player cancels. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String accountId = data != null ? data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID) : null;
        if (accountId == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        sLastSignedInAccount = new GoogleSignInAccount(accountId);
        return Tasks.forResult(sLastSignedInAccount);
    }
}
