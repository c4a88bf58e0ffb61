/*
 * Receives AdMob app-open load results for TTPOpenAdsImpl and writes the loaded ad, status,
 * network name and load time into that object's shared fields. On success it attaches the content
 * callback and revenue reporting. It shows the ad at once unless one is already showing or the
 * timeout has passed. On failure it reports not-ready, stops the loading screen and, when the app
 * is in the foreground, schedules another caching attempt after OPENADS_CACHING_DELAY.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.util.Log
import android.util.Pair
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timerTask

class TTPOpenAdsLoadCallback internal constructor(private val ads: TTPOpenAdsImpl) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        // Stored first so the mAppOpenAd reads below and the show call at the end see this ad.
        ads.mAppOpenAd = ad

        val responses = mutableListOf<Pair<String, Long>>()
        // Collects each mediation adapter's class name and latency in milliseconds for load
        // analytics.
        ads.mAppOpenAd?.responseInfo?.adapterResponses!!.forEach {
            responses.add(Pair(it.adapterClassName, it.latencyMillis))
        }
        TTPUtils.sendAdLoadedInfo(AD_TYPE, responses, ads.mAnalytics)

        ads.mAppOpenAd?.fullScreenContentCallback = ads.fullScreenContentCallback
        // Runs whenever the ad reports revenue. Micros are divided by 1e6, so 1,500,000 micros is
        // reported as 1.5 USD and added to accumulated revenue.
        ads.mAppOpenAd?.setOnPaidEventListener { adValue ->
            Log.d("TTPOpenAdsImpl", "onAppOpenAdLoaded: paidEventHandler block called")
            val value = adValue.getValueMicros() / 1e6
            ads.mAppsFlyer?.reportAdView(value.toFloat(), "USD", "appopen")

            ads.mAnalytics?.accumulateRevenue(value.toFloat())

            // Sends the show event twice, with codes 4 and 2, both carrying the same
            // impression-level revenue parameters.
            ads.sendAdShowEvent(4L, ads.createILRDParametersFor(adValue))

            ads.sendAdShowEvent(2L, ads.createILRDParametersFor(adValue))
            ads.sendFirebaseAdImpressionEvent(adValue)
        }
        // Load time in epoch milliseconds.
        ads.loadTime = Date().time
        ads.mAdNetwork =
            TTPUtils.convertAdMobMedName(ad.responseInfo.mediationAdapterClassName)

        Log.d("TTPOpenAdsImpl", ": onAppOpenAdLoaded:adNetwork=" + ads.mAdNetwork)
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAppOpenAdLoaded:adNetwork=${ads.mAdNetwork}")

        synchronized(this) {
            ads.mStatus = CachingAdStatus.Cached
        }

        ads.sendAdReadyEvent(true)

        // Shows immediately only when no ad is on screen and the wait timeout has not passed.
        // Otherwise the ad stays cached for a later show.
        if ((ads.isShowingAd.not()) && ads.mTimeOutPassed.not()) {
            ads.showAdIfAvailable()
        }
    }


    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // With response info, adapter latencies are reported as on success. Without it, an empty
        // load record is sent instead.
        if (loadAdError.responseInfo != null) {
            val responses = mutableListOf<Pair<String, Long>>()
            loadAdError.responseInfo?.adapterResponses?.forEach {
                responses.add(Pair(it.adapterClassName, it.latencyMillis))
            }
            TTPUtils.sendAdLoadedInfo(AD_TYPE, responses, ads.mAnalytics)
        } else {
            Log.d("TTPOpenAdsImpl", "onAppOpenAdFailedToLoad: empty response info")
            TTPUtils.sendEmptyAdLoadedInfo(AD_TYPE, ads.mAnalytics)
        }
        Log.d("TTPOpenAdsImpl", "onAppOpenAdFailedToLoad: " + loadAdError.message)

        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdFailedToLoad:onAppOpenAdFailedToLoad=${ads.mAdNetwork} error=${loadAdError.message}")

        synchronized(this) {
            ads.mStatus = CachingAdStatus.NotCached
        }

        // Reports not-ready and ends the loading screen with the failure status before any retry
        // is scheduled.
        ads.sendAdReadyEvent(false)

        ads.stopShowingLoadingScreen(FAILED_TO_LOAD_STATUS)

        //start caching again if we were not in BG
        if (!ads.mApplicationInBG) {
            // Any pending retry timer is cancelled and replaced, so this field holds at most one
            // scheduled caching attempt.
            ads.mTimerCaching?.cancel()
            ads.mTimerCaching = null
            ads.mTimerCaching = Timer()
            // The task runs on the Timer's background thread, not the caller's thread.
            ads.mTimerCaching?.schedule(timerTask {
                ads.handleCaching("onAppOpenAdFailedToLoad")
            }, OPENADS_CACHING_DELAY)
        }

    }
}
