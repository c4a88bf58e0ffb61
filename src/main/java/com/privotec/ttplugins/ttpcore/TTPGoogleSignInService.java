/*
 * Registered listeners hear every sign-in success or failure and every sign-out, whichever caller
 * started it. The silent attempt in signIn and the screen result in onActivityResult both end in
 * onSignedIn or notifySignInFail, so listeners get the outcome the same way on both paths.
 * RC_SIGN_IN ties the screen that signIn starts to the result the game passes back.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Google Play Games sign-in for social: silent first; when that fails and it is forced, the sign-in screen,
// whose result the game passes on through TTPServiceManager.onActivityResult.
public class TTPGoogleSignInService {
    private static final String TAG = TTPGoogleSignInService.class.getSimpleName();
    private static final String SOCIAL_CONFIG_FILE = "social";
    private static final int RC_SIGN_IN = 9001;

    public interface GoogleSignInListener {
        void onSignInSuccess(GoogleSignInAccount googleSignInAccount);

        void onSignInFail();

        void onSignOut();
    }

    private final Activity mActivity;
    private final boolean mEnabled;
    private final GoogleSignInClient mGoogleSignInClient;
    /**
     * Copy-on-write, so callbacks iterate a snapshot and listeners can be added from another
     * thread while callbacks run.
     */
    private final List<GoogleSignInListener> mListeners = new CopyOnWriteArrayList<>();
    private GoogleSignInAccount mAccount;
    /**
     * Changed only when the sign-in screen fails, where it becomes true if the screen returned
     * RESULT_CANCELED, and cleared by any successful sign-in; a failed silent attempt leaves it as
     * it was.
     */
    private boolean mSignInWasCanceled;

    public TTPGoogleSignInService(Activity activity, TTPConfiguration configuration) {
        mActivity = activity;
        // length() counts keys, so a missing or empty social configuration gives false; enabled()
        // reports this flag.
        mEnabled = configuration.getConfiguration(SOCIAL_CONFIG_FILE).length() > 0;
        mGoogleSignInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    // signInNow: sign in silently at once. TTPSocial passes false: it signs in when the game asks it to.
    public void addGoogleSignInListener(GoogleSignInListener listener, boolean signInNow) {
        mListeners.add(listener);
        if (signInNow) {
            signIn(false);
        }
    }

    public void signIn(final boolean force) {
        Log.d(TAG, "signIn::force: " + force);
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                // force matters only when the silent attempt fails: false reports the failure to
                // listeners, true starts the sign-in screen and leaves the outcome to
                // onActivityResult.
                if (task.isSuccessful()) {
                    onSignedIn(task.getResult());
                } else if (force) {
                    Log.d(TAG, "signIn: silent sign-in failed, showing the sign-in screen");
                    mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
                } else {
                    Log.d(TAG, "signIn: silent sign-in failed", task.getException());
                    notifySignInFail();
                }
            }
        });
    }

    // The sign-in screen's result, passed on by the game.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code belong to other screens and are ignored.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) {
            onSignedIn(task.getResult());
        } else {
            Log.d(TAG, "onActivityResult: sign-in failed, resultCode: " + resultCode, task.getException());
            mSignInWasCanceled = resultCode == Activity.RESULT_CANCELED;
            notifySignInFail();
        }
    }

    public void signOut() {
        Log.d(TAG, "signOut");
        // The account is cleared at once, so isSignedIn is false before the client finishes;
        // listeners hear onSignOut on completion, whether or not the task succeeded.
        mAccount = null;
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                for (GoogleSignInListener listener : mListeners) {
                    listener.onSignOut();
                }
            }
        });
    }

    public boolean isSignedIn() {
        // True from a successful sign-in through this service until signOut.
        return mAccount != null;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public boolean signInWasCanceled() {
        return mSignInWasCanceled;
    }

    private void onSignedIn(GoogleSignInAccount account) {
        Log.d(TAG, "onSignedIn: " + account.getId());
        mAccount = account;
        mSignInWasCanceled = false;
        for (GoogleSignInListener listener : mListeners) {
            listener.onSignInSuccess(account);
        }
    }

    private void notifySignInFail() {
        for (GoogleSignInListener listener : mListeners) {
            listener.onSignInFail();
        }
    }
}
