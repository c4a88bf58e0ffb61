/*
 * Relays social sign-in and sign-out callbacks to the rest of the Android app as local broadcasts,
 * so receivers registered with LocalBroadcastManager for the action "onSignIn" or "onSignOut" can
 * react without holding a reference to this delegate.
 */
package com.privotec.ttplugins.tt_plugins_social.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_social.TTPSocialDelegate;

public class TTPNativeSocialDelegate implements TTPSocialDelegate {

    private static final String TAG = TTPNativeSocialDelegate.class.getSimpleName();
    private Context mContext;

    public TTPNativeSocialDelegate(Context context) {
        mContext = context;
    }

    @Override
    public void onSignIn(boolean isConnected) {
        Log.d(TAG, "onSignIn");
        Intent intent = new Intent("onSignIn");
        intent.putExtra("message", "onSignIn");
        // Receivers read the connection result from the "completed" boolean extra; sign-out
        // broadcasts carry no such extra, only the "message" string.
        intent.putExtra("completed", isConnected);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onSignOut() {
        Log.d(TAG, "onSignOut");
        Intent intent = new Intent("onSignOut");
        intent.putExtra("message", "onSignOut");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
