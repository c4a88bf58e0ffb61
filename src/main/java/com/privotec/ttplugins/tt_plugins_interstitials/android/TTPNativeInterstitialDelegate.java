/*
 * Turns each interstitial event into a LocalBroadcastManager broadcast inside the app, whose
 * action and "message" extra both carry the event name; error texts are not passed on.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialDelegate;

public class TTPNativeInterstitialDelegate implements TTPInterstitialDelegate {
    private static final String TAG = TTPNativeInterstitialDelegate.class.getSimpleName();

    private final Context mContext;

    public TTPNativeInterstitialDelegate(Context context) {
        mContext = context;
    }

    /**
     * Receivers register for the action, for example "onInterstitialLoaded"; the "message" extra
     * repeats that name.
     */
    private void send(String action) {
        Log.d(TAG, action);
        Intent intent = new Intent(action);
        intent.putExtra("message", action);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    //region TTPInterstitialDelegate implementation
    @Override
    public void onLoaded() {
        send("onInterstitialLoaded");
    }

    @Override
    public void onFailedLoading(String error) {
        send("onInterstitialFailedLoading");
    }

    @Override
    public void onShown() {
        send("onInterstitialShown");
    }

    @Override
    public void onShowFailed(String error) {
        send("onInterstitialShowFailed");
    }

    @Override
    public void onClosed() {
        send("onInterstitialClosed");
    }

    @Override
    public void onClicked() {
        send("onInterstitialClicked");
    }
    //endregion
}
