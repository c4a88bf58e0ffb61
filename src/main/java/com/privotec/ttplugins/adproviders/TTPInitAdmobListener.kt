/*
 * Callback signalled once AdMob initialization has finished.
 */
package com.privotec.ttplugins.adproviders

interface TTPInitAdmobListener {
    fun admobInitialized()
}
