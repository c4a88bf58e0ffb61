/*
 * Forwards cross-promotion callbacks to Unity through a TTPUnityMessenger. Load success and load
 * failure both go to "OnCrossPromotionReady" as JSON with a "loaded" flag, and failures add an
 * "error" field. Shown, show-failed and closed send an empty payload, and clicks are only logged.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    private final static String TAG = TTPUnityCrossPromotionDelegate.class.getSimpleName();

    //region member variables
    private TTPUnityMessenger mUnityMessenger;
    //endregion

    public TTPUnityCrossPromotionDelegate(TTPUnityMessenger unityMessenger){
        mUnityMessenger = unityMessenger;
    }

    //region TTPCrossPromotionDelegate implementation
    @Override
    public void onLoaded() {
        Log.d(TAG, "OnLoaded");
        JSONObject o = new JSONObject();
        try {
            o.put("loaded", true);
        }
        catch (JSONException e){}

        mUnityMessenger.unitySendMessage("OnCrossPromotionReady", o.toString());
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG, "onFailedLoading error: " + error);

        JSONObject o = new JSONObject();
        try {
            o.put("loaded", false);
            // A null error becomes an empty string, so the "error" key is always present when
            // loaded is false.
            o.put("error", error == null ? "" : error);
        }
        catch (JSONException e){}

        mUnityMessenger.unitySendMessage("OnCrossPromotionReady", o.toString());
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        mUnityMessenger.unitySendMessage("OnCrossPromotionShown", "");
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG, "onShowFailed error: " + error);

        // A failed show is reported to Unity as a close.
        mUnityMessenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        mUnityMessenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

    @Override
    public void onClicked() {
        // Clicks are logged here but sent to Unity under no message name.
        Log.d(TAG, "onClicked");
    }
    //endregion
}
