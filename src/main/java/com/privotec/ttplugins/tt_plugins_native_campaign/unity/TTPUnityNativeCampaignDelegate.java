/*
 * Relays the same three native campaign events to the Unity side through the injected messenger.
 * Each sends an On-prefixed method name and the string of an empty JSON object as its payload. No
 * state is kept beyond the messenger, so the calls may come in any order.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

public class TTPUnityNativeCampaignDelegate implements TTPNativeCampaignDelegate
{
    private static final String TAG = TTPUnityNativeCampaignDelegate.class.getSimpleName();
    private TTPUnityMessenger	mUnityMessenger;

    public TTPUnityNativeCampaignDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onIsReady(){
        Log.d(TAG, "onVideoMgrReady");

        // The payload is always the empty object "{}", so a receiver can parse it as JSON but
        // finds no fields.
        JSONObject jObject = new JSONObject();
        mUnityMessenger.unitySendMessage("OnNativeCampaignReady", jObject.toString());
    }

    @Override
    public void onRequestShow() {
        Log.d(TAG, "onRequestShow");

        JSONObject jObject = new JSONObject();
        mUnityMessenger.unitySendMessage("OnNativeCampaignRequestShow", jObject.toString());
    }

    @Override
    public void onRequestHide() {
        Log.d(TAG, "onRequestHide");

        JSONObject jObject = new JSONObject();
        mUnityMessenger.unitySendMessage("OnNativeCampaignRequestHide", jObject.toString());
    }
}
