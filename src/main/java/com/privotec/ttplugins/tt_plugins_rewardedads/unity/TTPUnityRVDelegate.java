/*
 * Delivers rewarded ad events to Unity through TTPUnityMessenger as named messages with a string
 * payload: readiness sends {"loaded":true} or {"loaded":false}, close sends {"shouldReward":...},
 * and show sends an empty string.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRVDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityRVDelegate implements TTPRVDelegate {
    private final static String TAG = TTPUnityRVDelegate.class.getSimpleName();

    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityRVDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    //region TTPRVDelegate implementation
    @Override
    public void onReady(boolean loaded) {
        Log.d(TAG, "onReady loaded: " + loaded);
        JSONObject o = new JSONObject();
        try {
            o.put("loaded", loaded);
        }
        catch (JSONException e){}

        mUnityMessenger.unitySendMessage("OnRewardedAdsReady", o.toString());
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        mUnityMessenger.unitySendMessage("OnRewardedAdsShown", "");
    }

    @Override
    public void onShowFailed() {
        Log.d(TAG, "onShowFailed");

        // A failed show is reported to Unity as a close without a reward.
        onClosed(false);
    }

    @Override
    public void onClosed(boolean shouldReward) {
        Log.d(TAG, "onClosed shouldReward: " + shouldReward);
        JSONObject o = new JSONObject();
        try {
            o.put("shouldReward", shouldReward);
        }
        catch (JSONException e){}

        mUnityMessenger.unitySendMessage("OnRewardedAdsClosed", o.toString());
    }
    //endregion
}
