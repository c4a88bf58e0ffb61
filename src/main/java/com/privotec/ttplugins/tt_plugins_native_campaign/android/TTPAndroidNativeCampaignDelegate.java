/*
 * Forwards native campaign events to listeners in the same process as local broadcasts. Each
 * callback logs, then sends an Intent through LocalBroadcastManager on the stored Context, with
 * the event name as both its action and its "message" extra. Receivers must register for these
 * exact action strings.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;

public class TTPAndroidNativeCampaignDelegate implements TTPNativeCampaignDelegate
{
    private static final String TAG = TTPAndroidNativeCampaignDelegate.class.getSimpleName();

    private final Context mContext;

    public TTPAndroidNativeCampaignDelegate(Context context) {
        mContext = context;
    }

    @Override
    public void onIsReady() {
        Log.d(TAG, "onIsReady");
        Intent intent = new Intent("onNativeCampaignReady");
        intent.putExtra("message", "onNativeCampaignReady");
        // LocalBroadcastManager delivers only within this app process, so a receiver must be
        // registered with this same manager, not with the system.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onRequestShow() {
        Log.d(TAG, "onRequestShow");
        Intent intent = new Intent("onNativeCampaignRequestShow");
        intent.putExtra("message", "onNativeCampaignRequestShow");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onRequestHide() {
        Log.d(TAG, "onRequestHide");
        Intent intent = new Intent("onNativeCampaignRequestHide");
        intent.putExtra("message", "onNativeCampaignRequestHide");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
