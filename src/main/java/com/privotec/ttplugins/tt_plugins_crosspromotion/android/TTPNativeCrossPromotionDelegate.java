/*
 * Turns cross-promotion callbacks into local broadcasts for native Android listeners in the same
 * app. Each callback logs its name and sends an Intent whose action and "message" extra are the
 * same event string, for example "onCrossPromotionShown". Receivers must register for these exact
 * action strings with LocalBroadcastManager. The error text passed to the two failure callbacks is
 * not included in the broadcast.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionDelegate;

public class TTPNativeCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    private final static String TAG = TTPNativeCrossPromotionDelegate.class.getSimpleName();

    /**
     * Used only to obtain the LocalBroadcastManager for each broadcast.
     */
    private Context mContext;

    public TTPNativeCrossPromotionDelegate(Context context){
        mContext = context;
    }

    //region TTPCrossPromotionDelegate implementation
    @Override
    public void onLoaded() {
        Log.d(TAG, "onLoaded");
        Intent intent = new Intent("onCrossPromotionLoaded");
        intent.putExtra("message", "onCrossPromotionLoaded");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG, "onFailedLoading");
        // The error argument is dropped; listeners only learn that loading failed.
        Intent intent = new Intent("onCrossPromotionFailedLoading");
        intent.putExtra("message", "onCrossPromotionFailedLoading");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        Intent intent = new Intent("onCrossPromotionShown");
        intent.putExtra("message", "onCrossPromotionShown");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG, "onShowFailed");
        Intent intent = new Intent("onCrossPromotionShowFailed");
        intent.putExtra("message", "onCrossPromotionShowFailed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        Intent intent = new Intent("onCrossPromotionClosed");
        intent.putExtra("message", "onCrossPromotionClosed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked");
        Intent intent = new Intent("onCrossPromotionClicked");
        intent.putExtra("message", "onCrossPromotionClicked");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    //endregion
}
