// Stand-in for Google Sign-In's GoogleSignInClient (Google Sign-In needs Google Play services on a device): silent sign-in, the sign-in screen's intent, sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.ACCOUNT_ID";
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    // the Google account on the device, the one the player signs in with on the sign-in screen
    private static final String DEVICE_ACCOUNT_ID = "player1";

    GoogleSignInClient() {
    }

    /** Signs in only the account that signed in before; SIGN_IN_REQUIRED otherwise. */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.sLastSignedInAccount == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.sLastSignedInAccount);
    }

    /** The sign-in screen's intent; the screen returns it as its result when the player signs in there with the device's account. */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT_ID, DEVICE_ACCOUNT_ID);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
