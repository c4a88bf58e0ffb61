/*
 * Forwards open ad events to the host app as local broadcasts: each callback sends an intent whose
 * action is the event name, with a "message" extra that defaults to that same name. onClosed
 * instead sends the ilrdData JSON text, or an empty string when it is null, and closeLoadingScreen
 * sends "true" or "false".
 */
package com.privotec.ttplugins.tt_plugins_openads.android

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import org.json.JSONObject

class TTPNativeOpenAdsDelegate(private val mContext: Context) : TTPOpenAdsDelegate {
    private val TAG = "TTPNativeOpenAdsDelegate"

    private fun send(action: String, message: String = action) {
        Log.d(TAG, action)
        val intent = Intent(action)
        intent.putExtra("message", message)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }

    override fun onLoaded() = send("onOpenAdLoaded")

    override fun onShown() = send("onOpenAdShown")

    override fun onShowFailed() = send("onOpenAdShowFailed")

    override fun onClosed(ilrdData: JSONObject?) = send("onOpenAdClosed", ilrdData?.toString() ?: "")

    override fun showLoadingScreen() = send("onOpenAdShowLoadingScreen")

    override fun closeLoadingScreen(result: Boolean) = send("onOpenAdCloseLoadingScreen", result.toString())
}
