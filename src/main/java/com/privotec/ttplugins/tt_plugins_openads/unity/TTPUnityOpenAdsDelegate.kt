/*
 * Forwards app-open ad events to Unity as named messages through TTPUnityMessenger. Only the
 * shown, closed and two loading-screen events send messages; loaded and show-failed are only
 * logged. Payloads are an empty string, the close ILRD JSON, or a JSON object holding the
 * loading-screen result.
 */
package com.privotec.ttplugins.tt_plugins_openads.unity

import android.util.Log
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

class TTPUnityOpenAdsDelegate(private val mUnityMessenger: TTPUnityMessenger) : TTPOpenAdsDelegate {
    private val TAG = "TTPUnityOpenAdsDelegate"


    override fun onLoaded() {
        Log.d(TAG, "onLoaded")
    }

    override fun onShown() {
        Log.d(TAG, "onShown")
        mUnityMessenger.unitySendMessage("OnOpenAdShown", "")
    }

    override fun onShowFailed() {
        Log.d(TAG, "onShowFailed")
    }

    override fun onClosed(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosed")

        // A null ILRD object becomes an empty string, so Unity always receives a string payload.
        val parametersStr =
            if (ilrdData != null) ilrdData.toString() else ""

        mUnityMessenger.unitySendMessage("OnOpenAdClosed", parametersStr)

    }

    override fun showLoadingScreen() {
        Log.d(TAG, "showLoadingScreen")
        mUnityMessenger.unitySendMessage("ShowLoadingScreen", "")
    }

    override fun closeLoadingScreen(result: Boolean) {
        Log.d(TAG, "closeLoadingScreen result: " + if (result) "YES" else "NO")
        // For result true the payload is {"result":true}. A failed put is ignored, which leaves
        // the payload as {}.
        var jsonData: JSONObject = JSONObject()
        try {
            jsonData.put("result", result)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("CloseLoadingScreen", jsonData.toString())
    }

}
