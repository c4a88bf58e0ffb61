/*
 * Maps interstitial events to Unity messages through TTPUnityMessenger. A load success or failure
 * both become OnInterstitialReady with a JSON payload, a failed show becomes OnInterstitialClosed,
 * and the other events send an empty string.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityInterstitialDelegate implements TTPInterstitialDelegate {
    private static final String TAG = TTPUnityInterstitialDelegate.class.getSimpleName();

    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityInterstitialDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    //region TTPInterstitialDelegate implementation
    @Override
    public void onLoaded() {
        Log.d(TAG, "onLoaded");
        // Sends {"loaded":true} with no error field.
        sendReady(true, null);
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG, "onFailedLoading error: " + error);
        // An error "No fill" gives {"loaded":false,"error":"No fill"}; a null error becomes "", so
        // a failure always has the field.
        sendReady(false, error == null ? "" : error);
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        mUnityMessenger.unitySendMessage("OnInterstitialShown", "");
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG, "onShowFailed error: " + error);

        // A failed show is reported to Unity as a close, as the cross promotion does.
        mUnityMessenger.unitySendMessage("OnInterstitialClosed", "");
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        mUnityMessenger.unitySendMessage("OnInterstitialClosed", "");
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked");
        mUnityMessenger.unitySendMessage("OnInterstitialClicked", "");
    }
    //endregion

    private void sendReady(boolean loaded, String error) {
        // The keys are constant and not null, so the empty catch only meets the checked exception,
        // and the object is sent as built.
        JSONObject o = new JSONObject();
        try {
            o.put("loaded", loaded);
            if (error != null) {
                o.put("error", error);
            }
        } catch (JSONException e) {
        }
        mUnityMessenger.unitySendMessage("OnInterstitialReady", o.toString());
    }
}
