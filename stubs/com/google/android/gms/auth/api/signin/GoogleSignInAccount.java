// Stand-in for Google Sign-In's GoogleSignInAccount (Google Sign-In needs Google Play services on a device): a signed-in player's account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;

    GoogleSignInAccount(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
