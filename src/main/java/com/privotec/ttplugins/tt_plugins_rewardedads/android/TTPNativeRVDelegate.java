/*
 * Delivers rewarded ad events to the host app through LocalBroadcastManager, so only receivers in
 * the same process get them. Each event sends an intent whose action and "message" extra carry the
 * same event name; readiness adds a boolean "loaded" extra and close adds a boolean "shouldReward"
 * extra. A failed show is its own broadcast here, not a close.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRVDelegate;

public class TTPNativeRVDelegate implements TTPRVDelegate {
    private final static String TAG = TTPNativeRVDelegate.class.getSimpleName();

    private Context mContext;

    public TTPNativeRVDelegate(Context context) {
        mContext = context;
    }

    //region TTPRVDelegate implementation
    @Override
    public void onReady(boolean loaded) {
        Log.d(TAG, "onReady");
        Intent intent = new Intent("onRewardedAdsReady");
        intent.putExtra("message", "onRewardedAdsReady");
        // false means the load failed; TTPRewardedAdsServiceImpl sends it before scheduling its
        // retry.
        intent.putExtra("loaded", loaded);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        Intent intent = new Intent("onRewardedAdsShown");
        intent.putExtra("message", "onRewardedAdsShown");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onShowFailed() {
        Log.d(TAG, "onShowFailed");
        Intent intent = new Intent("onRewardedAdsShowFailed");
        intent.putExtra("message", "onRewardedAdsShowFailed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onClosed(boolean shouldReward) {
        Log.d(TAG, "onClosed");
        Intent intent = new Intent("onRewardedAdsClosed");
        intent.putExtra("message", "onRewardedAdsClosed");
        intent.putExtra("shouldReward", shouldReward);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    //endregion
}
