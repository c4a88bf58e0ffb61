/*
 * Callbacks reporting app-open ad lifecycle events and loading-screen show and close requests.
 */
package com.privotec.ttplugins.tt_plugins_openads

import org.json.JSONObject

interface TTPOpenAdsDelegate {
    fun onLoaded()
    fun onShown()
    fun onShowFailed()
    fun onClosed(ilrdData: JSONObject?)

    fun showLoadingScreen()
    fun closeLoadingScreen(result: Boolean)
}
