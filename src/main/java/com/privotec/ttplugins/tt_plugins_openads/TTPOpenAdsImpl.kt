/*
 * Loads and shows a single app-open ad through Google Mobile Ads. On app start or resume it
 * decides whether to show that ad, or a loading screen that times out after a delay, and it
 * reports each decision and ad event to analytics. Lifecycle callbacks, a connectivity receiver,
 * consent, remote-config and no-ads callbacks all funnel into handleCaching, which starts a load
 * only when every gate passes. tryToShow leads to showAdIfAvailable, and fullScreenContentCallback
 * ends in dismissAds, which resets state and caches again. mStatus, mAppOpenAd, loadTime and the
 * flags are shared with the load callback, which cacheAd creates with this instance.
 */
@file:JvmName("TTPOpenAdsImplKt")

package com.privotec.ttplugins.tt_plugins_openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.adproviders.TTPAdProviders
import com.privotec.ttplugins.adproviders.TTPConsentData
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.unity.TTPUnityOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * These status strings are sent as popupMgrDecision in gameAdLocation events and record why an ad
 * was or was not shown.
 */
private const val TAG = "TTPOpenAdsImpl"
private const val FIRST_SESSION_STATUS = "first session"
private const val DISABLED_STATUS = "disabled"
private const val NO_ADS_STATUS = "no ads purchased"
private const val CONSENT_STATUS = "consent will be shown"
private const val KEY_MISSING_STATUS = "key missing"
private const val SHOULD_SHOW_STATUS = "should show"
private const val DONT_SHOW_AFTER_BCKG_STATUS = "should not show after background"
internal const val FAILED_TO_LOAD_STATUS = "failed to load"
private const val INTERNAL_LOGIC_STATUS = "internal logic"
private const val TIMEOUT_STATUS = "timeout"
private const val AD_NOT_AVAILABLE = "ad is not available (no fill)"

/**
 * Through TIMER_DELAY_SHOWING, this is how long the loading screen waits for an ad before
 * stopShowingLoadingScreen closes it with TIMEOUT_STATUS.
 */
private const val OPENADS_SHOW_DELAY = 10000L /* 10 seconds */
internal const val OPENADS_CACHING_DELAY =
    30000L /* 30 seconds */

/**
 * A loaded ad older than this counts as unavailable: 4 hours is 14,400,000 ms, compared against
 * the time since loadTime.
 */
private const val NUM_HOURS = 4 //hours

internal const val AD_TYPE = "APP_OPEN"
private const val OPEN_ADS = "openads"
private const val ADMOB_KEY = "appOpenAdMobKey"
private const val APP_OPEN_FROM_BCKG_KEY = "appOpenBackFromBackground"


private const val TEST_OPEN_ADS_DEVICES = "testDevices"

/**
 * These are the remote-config keys this service subscribes to; onRemoteConfigReady reads both of
 * them.
 */
private val mRemoteParameters = arrayOf(
    ADMOB_KEY,
    "disableAds"
)

internal val mRemoteParametersSet = mRemoteParameters.toHashSet()

/**
 * Besides being the ad service, this class is also one of its own TTPOpenAdsDelegate listeners, so
 * it pauses and resumes other popups whenever it notifies mListeners.
 */
class TTPOpenAdsImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
) : TTPService, OpenAds, TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased,
    TTPOpenAdsDelegate {
    // NotCached becomes Caching in cacheAd, and dismissAds resets it to NotCached. isAdAvailable
    // requires Cached, and handleCaching refuses to start a second load while the status is
    // Caching.
    internal var mStatus = CachingAdStatus.NotCached
    private var mConnected: Boolean = false
    private val mTestDevices = mutableListOf<String>()
    // This is set when an ad is dismissed while the app is in the background; onResume consumes it
    // and runs the deferred caching.
    private var mShouldCacheNewAd = false
    internal val mAnalytics: Analytics?
    private var mOnStartCalled: Boolean = false
    internal var mApplicationInBG: Boolean = false
    internal var mAppOpenAd: AppOpenAd? = null
    // Recomputed only by changeEnabledStatus. Without a cached key, it stays true from init until
    // remote config arrives.
    private var mEnabled: Boolean
    // The ad unit key comes from the openads configuration, is replaced by a locally cached remote
    // key if one exists, and is then replaced again by remote config.
    private var mKey: String?
    private var mCachedKeyExists: Boolean = false
    private var mLandscape: Boolean = false
    internal var isShowingAd: Boolean = false

    // Once true, canShowAd refuses to show, so a late-loading ad cannot appear after the loading
    // screen has timed out or been closed. tryToShow clears it for each new attempt.
    internal var mTimeOutPassed: Boolean = false
    // A non-null value means a loading screen is up. stopShowingLoadingScreen uses it as its
    // guard, so closing happens at most once per timer.
    private var mTimerShowing: Timer? = null
    internal var mTimerCaching: Timer? = null
    // Collects ILRD fields such as the network. dismissAds hands listeners a copy and then
    // replaces it with a fresh object.
    private var mIlrdData: JSONObject = JSONObject()
    private var mCachedConsentMode = ConsentType.UNKNOWN
    private var mNoAdsPurchased: Boolean
    // While true, handleCaching loads only if mCachedKeyExists. onRemoteConfigReady clears it.
    private var mWaitForRemote: Boolean = false
    private val mAppInfo: TTPAppInfo
    private val mSessionMgr: TTPSessionMgr
    internal val mAppsFlyer: AppsFlyer?
    private val mPopupMgr: PopupMgr?
    private val mPopupNotifier: PopupNotifier?
    private val mEcpm: ECPMService?
    private val mLocalStorage: TTPLocalStorage
    // Epoch milliseconds, compared with the current time in wasLoadTimeLessThanNHoursAgo; the
    // default 0 makes any ad look expired.
    internal var loadTime: Long = 0
    private val mPrivacySettings: PrivacySettings?
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    // Filled in init with the external listener first and this instance second, so every
    // notification reaches the app side before popup pausing or resuming.
    private var mListeners = mutableListOf<TTPOpenAdsDelegate>()
    private val externalListener: TTPOpenAdsDelegate
    // Handles full-screen events of the shown ad: on both dismiss and show failure it runs
    // dismissAds, and on show it ends the loading screen and logs the impression.
    val fullScreenContentCallback: FullScreenContentCallback

    // Starts from the popupsMgr configuration and may be overridden by remote config. It allows
    // showing on a plain resume, outside the first session.
    private var mAppOpenBackFromBackground: Boolean = false
    private var mConnectivityReceiver: BroadcastReceiver? = null
    internal var mAdNetwork: String? = null

    init {
        Log.d(TAG, "OpenAds starts.")
        mEnabled = true
        val conf =
            (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
                "popupsMgr"
            )
        mAppOpenBackFromBackground = conf.optBoolean(APP_OPEN_FROM_BCKG_KEY, false)
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        mPopupMgr = serviceMap.getService(PopupMgr::class.java) as PopupMgr?
        mPopupNotifier = serviceMap.getService(PopupNotifier::class.java) as PopupNotifier?
        mEcpm = serviceMap.getService(ECPMService::class.java) as ECPMService?
        mAnalytics = serviceMap.getService(Analytics::class.java) as Analytics?
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java) as TTPLocalStorage
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java) as AppsFlyer?
        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java) as TTPSessionMgr

        val appLifeCycleMgr =
            serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        // Lifecycle events update connectivity and the background flag before any caching or show
        // decision reads them.
        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener() {
            override fun onStart() {
                mAnalytics?.logEvent(
                    4L,
                    "openAdsOnStart",
                    null,
                    false
                )
                Log.d(TAG, "onStart")
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false
                mOnStartCalled = true
            }

            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                Log.d(TAG, "onResume")
                mAnalytics?.logEvent(
                    4L,
                    "openAdsOnResume",
                    JSONObject().apply {
                        put("appStart", sessionState == TTPSessionMgr.SessionState.APP_START)
                    },
                    false
                )
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false

                // Catches up on caching that dismissAds skipped while the app was in the
                // background; it must run after mApplicationInBG is cleared, or handleCaching
                // would refuse.
                if (mShouldCacheNewAd) {
                    mShouldCacheNewAd = false
                    handleCaching("onResume")
                }
                // A cold app start always reaches tryToShow. Other resumes reach it only after
                // onStart, and that is also where mOnStartCalled is reset.
                if (sessionState == TTPSessionMgr.SessionState.APP_START || mOnStartCalled) {
                    mOnStartCalled = false
                    tryToShow(sessionState)
                }
            }

            override fun onPaused() {
                Log.d(TAG, "onPaused")
                mApplicationInBG = true
            }

            override fun onDestroy() {
                // Undoes the receiver registration made at the end of init.
                mAppInfo.activity.unregisterReceiver(mConnectivityReceiver)
            }
        })

        // Without Billing the no-ads flag stays false; otherwise this registers for later changes
        // and reads the current state.
        val billing = serviceMap.getService(Billing::class.java) as Billing?
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            mNoAdsPurchased = billing.isNoAdsItemPurchased
        } else {
            mNoAdsPurchased = false
        }

        // With remote config enabled, caching waits for onRemoteConfigReady unless a cached key
        // from an earlier run exists.
        val remoteConfig = serviceMap.getService(RemoteConfig::class.java) as RemoteConfig?
        if (remoteConfig != null && remoteConfig.isEnabled) {
            mWaitForRemote = true
            remoteConfig.addListener(this, mRemoteParametersSet)
        } else {
            mWaitForRemote = false
        }

        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        if (null != mPrivacySettings) {
            mCachedConsentMode = mPrivacySettings.consent
            if (mCachedConsentMode == ConsentType.UNKNOWN) {
                val cached = mLocalStorage.getString("openAdsCachedConsent")
                if (!TextUtils.isEmpty(cached)) {
                    mCachedConsentMode = ConsentType.fromString(cached)
                }
            } else {
                mLocalStorage.setString(
                    "openAdsCachedConsent",
                    mCachedConsentMode.toString()
                )
            }
            mPrivacySettings.registerToTTID(this)
            // When a consent form is about to appear, any loading screen is closed with
            // CONSENT_STATUS, which keeps the form from being stuck behind it.
            mPrivacySettings.addConsentFormListener {
                Log.d(TAG, "onConsentFormWillBeShown: ")
                stopShowingLoadingScreen(CONSENT_STATUS)
            }
        }

        mListeners = mutableListOf()
        val unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java) as TTPUnityMessenger?
        externalListener = if (unityMessenger != null)
            TTPUnityOpenAdsDelegate(unityMessenger)
        else TTPNativeOpenAdsDelegate(mAppInfo.activity)

        mListeners.add(externalListener)
        mListeners.add(this)
        val openConfiguration =
            (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
                OPEN_ADS
            )
        mKey = openConfiguration.optString(ADMOB_KEY)
        // A stored remote key wins over the configuration key and also restores the stored
        // disableAds value. Example: a stored key "disable" makes changeEnabledStatus set mEnabled
        // to false.
        mLocalStorage.getString("openAdsCachedKey")?.let {
            Log.v(TAG, "using cached key = $it")
            mKey = it
            mCachedKeyExists = true
            changeEnabledStatus(mLocalStorage.getBoolean("TTPOpenAdsDisableAllAds", false))
        }

        Log.v(TAG, "initOpenAdsService:key=$mKey")
        // The landscape flag selects the orientation argument that getOrientation later passes to
        // AppOpenAd.load.
        mLandscape = globalConfig?.optString("orientation", "") == "landscape"
        val testDevices = globalConfig?.optJSONArray(TEST_OPEN_ADS_DEVICES)
        if (testDevices != null) {
            for (i in 0 until testDevices.length()) {
                // optString with a null fallback skips entries that are missing or null instead of
                // adding them.
                testDevices.optString(i, null)?.let { deviceId -> mTestDevices.add(deviceId) }
            }
        }


        mStatus = CachingAdStatus.NotCached

        // On any connectivity change the flag is refreshed, and caching is retried only when the
        // network is up.
        mConnectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                Log.d(TAG, "onConnectivityChanged:: connected - $mConnected")
                if (mConnected) {
                    handleCaching("onConnectivityChanged")
                }
            }
        }
        mAppInfo.activity.registerReceiver(mConnectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        // The global consent and test-device flags are applied to the mobile ads config before the
        // first request that handleCaching may start.
        setGlobalConsentFlags()
        handleCaching("init")

        fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    dismissAds()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(
                        TAG,
                        "onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork  code=$adError"
                    )
                    TTPBreadCrumbs.writeBreadCrumb(
                        "TTPOpenAdsImpl:onAdFailedToShowFullScreenContent:" +
                                "adNetwork=$mAdNetwork error=$adError"
                    )
                    dismissAds()
                }

                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "onAdShowedFullScreenContent")
                    TTPBreadCrumbs.writeBreadCrumb(
                        "TTPOpenAdsImpl:onAdShowedFullScreenContent:" +
                                "adNetwork=$mAdNetwork"
                    )
                    // Called without a status, so closing the loading screen here sends no
                    // gameAdLocation event. isShowingAd is set afterwards, which means the
                    // listeners still get closeLoadingScreen.
                    stopShowingLoadingScreen()
                    isShowingAd = true
                    sendUiInteractionEvent("Location Manager Pop Ups - Impression")
                    logAdImpression()

                    // These two lines only log locally what the adShow and impression events would
                    // contain; nothing is sent.
                    Log.v(TAG, "local log - adShow , params - ${getAdShowEventParams()}")
                    Log.v(
                        TAG,
                        "local log - custom_ad_impression params - ${
                            createFirebaseAdImpressionEvent(
                                null
                            )
                        }"
                    )

                    // Only the external listener gets onShown here; this instance's own onShown is
                    // called from showAdIfAvailable instead.
                    externalListener.onShown()
                    mPopupMgr?.onDidShow(TTPsourceType.TTP_OPENADS)
                }
            }

    }

    // Shows in a later session, or on a resume when showing after background is enabled. Example:
    // first session with APP_START makes both tests false, so FIRST_SESSION_STATUS is reported and
    // listeners are closed.
    private fun tryToShow(sessionState: TTPSessionMgr.SessionState) {
        val isFirstSession = mSessionMgr.isFirstSession
        // The first session never counts as a new session here, so first-launch users never see
        // the ad on app start.
        val isNewSession = TTPSessionMgr.isNewSession(sessionState) && !isFirstSession
        val shouldShowAppOpenAfterBackground = shouldShowAdAfterBackground(sessionState)

        Log.d(
            TAG,
            "tryToShow: " +
                    "isFirstSession - $isFirstSession, " +
                    "isNewSession - $isNewSession, " +
                    "appOpenBackFromBackground - $mAppOpenBackFromBackground, " +
                    "shouldShowAdAfterBackground - $shouldShowAppOpenAfterBackground"
        )

        if (isNewSession || shouldShowAppOpenAfterBackground) {
            mTimeOutPassed = false
            if (!isShowingAd) {
                showAdIfAvailable()
            }
        } else {
            // FIRST_SESSION_STATUS is chosen only for a new session that is also the first
            // session; every other refusal is reported as a background-resume refusal.
            forceSendGameAdLocationEvent(
                if (TTPSessionMgr.isNewSession(sessionState) && mSessionMgr.isFirstSession)
                    FIRST_SESSION_STATUS
                else
                    DONT_SHOW_AFTER_BCKG_STATUS
            )
            closeAndNotify()
        }
    }

    // True only for a RESUME that is not in the first session, and only when showing after
    // background is enabled.
    private fun shouldShowAdAfterBackground(sessionState: TTPSessionMgr.SessionState): Boolean {
        return sessionState == TTPSessionMgr.SessionState.RESUME &&
                mAppOpenBackFromBackground &&
                !mSessionMgr.isFirstSession
    }

    // The cached flag reflects only whether mStatus is Cached, not whether the ad has expired.
    private fun forceSendGameAdLocationEvent(status: String) {
        sendGameAdLocation(status, mStatus == CachingAdStatus.Cached)
    }

    // Example: disableAds false with key "abc" gives true; an empty key, a null key or the literal
    // "disable" gives false.
    private fun changeEnabledStatus(disableAllAds: Boolean) {
        mEnabled = !disableAllAds && mKey.isNullOrEmpty().not() && mKey != "disable"
        Log.v(TAG, "changeEnabledStatus:: $mEnabled")
    }

    // Does nothing unless a loading timer is running. The optional status is reported before the
    // timer is cancelled.
    internal fun stopShowingLoadingScreen(status: String? = null) {
        Log.d(TAG, "stopShowingLoadingScreen:")
        if (null == mTimerShowing) {
            return
        }
        status?.let { forceSendGameAdLocationEvent(status) }
        mTimeOutPassed = true
        mTimerShowing?.cancel()
        mTimerShowing = null
        // Listeners are told to close the loading screen only if no ad has taken its place; if an
        // ad is showing, its own callbacks handle closing.
        if (!isShowingAd) {
            for (delegate in mListeners) {
                delegate.closeLoadingScreen(true)
            }
        }
    }

    // The timer fires on its own thread after TIMER_DELAY_SHOWING, logs the timeout and closes the
    // loading screen with TIMEOUT_STATUS.
    private fun startTimerShowingOpenAds() {
        Log.d(TAG, "startTimerShowingOpenAds")
        mAnalytics?.logEvent(4L, "openAdsLoadAd", null, true)

        mTimerShowing = Timer()
        mTimerShowing?.schedule(object : TimerTask() {
            override fun run() {
                mAnalytics?.logEvent(
                    4L,
                    "openAdsReachedTimeout",
                    null,
                    false
                )
                stopShowingLoadingScreen(TIMEOUT_STATUS)
            }
        }, TIMER_DELAY_SHOWING)
    }

    // Live consent wins when it is known. With no PrivacySettings the live value is null, which
    // differs from UNKNOWN, so null is returned and isConsentReady reports true.
    private fun getConsent(): ConsentType? {
        if (mPrivacySettings?.consent != ConsentType.UNKNOWN) {
            return mPrivacySettings?.consent
        }
        return mCachedConsentMode
    }

    // Without PrivacySettings an empty map is used to build the consent data.
    private fun setGlobalConsentFlags() {
        val consentData = TTPConsentData(mPrivacySettings?.privacyMap ?: HashMap())
        TTPAdProviders.setMobileAdsConfig(
            consentData.tagForChildDirectedTreatment,
            consentData.isUA,
            mTestDevices
        )
    }

    private fun isConsentReady(): Boolean {
        return getConsent() != ConsentType.UNKNOWN
    }

    // The checks run in this order: consent, an in-flight load, then every caching gate. The
    // caller name goes into both analytics events so the trigger can be traced.
    internal fun handleCaching(caller: String) {
        val params = JSONObject()
        params.put("caller", caller)
        mAnalytics?.logEvent(
            4L,
            "handleCachingCalled",
            params,
            false
        )
        Log.d(TAG, "handleCaching")
        if (!isConsentReady()) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
        } else if (mStatus == CachingAdStatus.Caching) {
            Log.d(TAG, "handleCaching - caching already.")
        } else if (!isAdAvailable() &&
            !mApplicationInBG && mConnected &&
            mEnabled && (!mWaitForRemote || (mWaitForRemote && mCachedKeyExists)) &&
            !mNoAdsPurchased
        ) {
            cacheAd(params)
        } else {
            // log config
            Log.w(
                TAG,
                "handleCaching:: will not cache:\n mApplicationInBG=$mApplicationInBG\n" +
                        "mConnected=$mConnected\n" +
                        "mEnabled=$mEnabled\n" +
                        "mWaitForRemote=$mWaitForRemote\n" +
                        "mCachedKeyExists=$mCachedKeyExists\n" +
                        "mNoAdsPurchased=$mNoAdsPurchased"
            )
        }
    }

    // mStatus becomes Caching before the load is posted to the UI thread, so calls arriving in
    // between are rejected. An empty key returns before the status changes.
    private fun cacheAd(callerParams: JSONObject) {
        mAnalytics?.logEvent(
            4L,
            "cacheAdCalled",
            callerParams, false
        )
        Log.d(TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl::cacheAd")
        if (TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Missing openAds key - ad will not load")
            return
        }
        // The request is built on the calling thread; the callback creation, the adRequest event
        // and the load itself run on the UI thread.
        val request: AdRequest = TTPAdProviders.createAdRequestWithExtras()
        mStatus = CachingAdStatus.Caching
        mAppInfo.activity.runOnUiThread(Runnable {
            loadCallback = TTPOpenAdsLoadCallback(this)
            sendAdRequestEvent()
            AppOpenAd.load(
                mAppInfo.activity, mKey.toString(), request, getOrientation(),
                loadCallback as AppOpenAd.AppOpenAdLoadCallback
            )
        })
    }

    // Returns 2 when the landscape flag is set and 1 otherwise, as the orientation argument to
    // AppOpenAd.load.
    private fun getOrientation(): Int {
        return if (mLandscape)
            2
        else
            1
    }

    // Without a PopupMgr, showing is always allowed.
    private fun popupMgrShouldShow() = mPopupMgr?.shouldShow(TTPsourceType.TTP_OPENADS) ?: true

    // Marks the attempt as finished, so a late ad cannot show, and sends onClosed with no ILRD
    // data to every listener.
    private fun closeAndNotify() {
        Log.d(TAG, "closeAndNotify: ")
        mTimeOutPassed = true
        for (delegate in mListeners) {
            delegate.onClosed(null)
        }
    }

    // Requires no ad already on screen, a fresh cached ad, popup manager approval, no timeout or
    // close since the attempt began, and the app in the foreground.
    private fun canShowAd(): Boolean {
        return !isShowingAd &&
                isAdAvailable() &&
                popupMgrShouldShow() &&
                !mTimeOutPassed && !mApplicationInBG
    }

    // Refusals for being disabled, a no-ads purchase or a missing key are checked first and close
    // immediately. A ready ad is shown. Otherwise, caching is retried and a loading screen may
    // wait for the ad.
    internal fun showAdIfAvailable() {
        Log.d(
            TAG,
            "showAdIfAvailable:isShowingAd=$isShowingAd, isAdAvailable=${isAdAvailable()}"
        )
        // The popup manager's status text is recorded as the decision; without a manager it
        // defaults to SHOULD_SHOW_STATUS.
        val decision = if (mPopupMgr != null)
            mPopupMgr.shouldShowStatus(TTPsourceType.TTP_OPENADS, "").toString()
        else
            SHOULD_SHOW_STATUS

        if (!mEnabled) {
            Log.v(
                TAG,
                "showAdIfAvailable: will not show: enabled=$mEnabled"
            )
            sendWillNotShowEvent(DISABLED_STATUS)
            closeAndNotify()
        } else if (mNoAdsPurchased) {
            sendWillNotShowEvent(NO_ADS_STATUS)
            Log.d(
                TAG,
                "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased"
            )
            closeAndNotify()
        } else if (mKey.isNullOrEmpty()) {
            sendWillNotShowEvent(KEY_MISSING_STATUS)
            Log.d(TAG, "showAdIfAvailable: will not show: missing key")
            closeAndNotify()
        } else if (canShowAd()) {
            Log.d(TAG, "showAdIfAvailable:Will show ad.")
            sendGameAdLocation(decision, mStatus == CachingAdStatus.Cached)
            // The show call and this instance's onShown run on the UI thread, which the runnable
            // reaches through a new thread.
            val runnable = Runnable {
                mAppInfo.activity.runOnUiThread {
                    mAppOpenAd?.show(mAppInfo.activity)
                    onShown()
                }
            }
            val thread = Thread(runnable)
            thread.start()
        } else {
            // Only an unavailable ad triggers a new load; if the ad is available but blocked, for
            // example by the popup manager, no load is attempted.
            if (!isAdAvailable()) {
                sendWillNotShowEvent(AD_NOT_AVAILABLE)
                Log.d(
                    TAG,
                    "showAdIfAvailable:Can not show ad. Try cache a new one."
                )
                handleCaching("showAdIfAvailable")
            }
            // A loading screen is used only when online, allowed by the popup manager and not
            // timed out. It then waits up to the show delay for the ad.
            if (mConnected && popupMgrShouldShow() && !mTimeOutPassed) {
                startTimerShowingOpenAds()
                for (delegate in mListeners) {
                    delegate.showLoadingScreen()
                }
            } else {
                sendWillNotShowEvent(
                    if (decision == SHOULD_SHOW_STATUS) INTERNAL_LOGIC_STATUS else decision
                )
                closeAndNotify()
            }
        }
    }

    // Example: an ad loaded 3 hours ago gives 10,800,000 ms, which is less than 4 × 3,600,000, so
    // the result is true. At 5 hours it is false.
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Int): Boolean {
        val dateDifference = Date().time - this.loadTime
        val numMilliSecondsPerHour = 3600000L
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    // All three conditions must hold, so a non-null ad with a stale loadTime or a non-Cached
    // status counts as unavailable.
    private fun isAdAvailable(): Boolean {
        return mAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(NUM_HOURS) &&
                mStatus == CachingAdStatus.Cached
    }

    // Clears the ad and the showing state, and marks the timeout so no pending show can fire. The
    // status is reset under the instance lock. Caching then restarts, or is deferred to onResume
    // while in the background.
    private fun dismissAds() {
        mAppOpenAd = null
        isShowingAd = false
        mTimeOutPassed = true
        synchronized(this) { mStatus = CachingAdStatus.NotCached }
        // Listeners get a copy of the ILRD data, since mIlrdData is replaced right after
        // notification.
        val ilrdData = JSONObject()
        try {
            for (key in mIlrdData.keys()) {
                ilrdData.put(key, mIlrdData.get(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mPopupMgr?.onClose(TTPsourceType.TTP_OPENADS)
        for (delegate in mListeners) {
            delegate.onClosed(ilrdData)
        }
        mIlrdData = JSONObject()

        if (mApplicationInBG) {
            mShouldCacheNewAd = true
        } else {
            handleCaching("dismissAds")
        }
    }

    // Records which gates were closed alongside the reason, then sends the reason as the
    // gameAdLocation decision.
    private fun sendWillNotShowEvent(reason: String) {
        val params = JSONObject()
        params.put("noAdsPurchased", mNoAdsPurchased)
        params.put("timeoutPassed", mTimeOutPassed)
        val popUpMgrAllows = popupMgrShouldShow()
        params.put("popUpMgrDidntAllow", !popUpMgrAllows)
        params.put("notConnected", !mConnected)
        params.put("enabled", mEnabled)
        mAnalytics?.logEvent(
            4L,
            "openAdsWillNotShow",
            params, false
        )
        sendGameAdLocation(reason, mStatus == CachingAdStatus.Cached)
    }

    // This is the flat parameter set for adShow; only openAdShown is 1, and mediation details from
    // the loaded ad are appended.
    private fun getAdShowEventParams(): JSONObject {
        // "location", "adProvider", "adType", "rvShown", "interShown", "bannerShown", "openAdShown",
        // "rewardedInterShown", "sessionIndex"
        val params = JSONObject()
        try {
            params.put("location", "NA")
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("adType", AD_TYPE)
            params.put("rvShown", 0)
            params.put("interShown", 0)
            params.put("bannerShown", 0)
            params.put("openAdShown", 1)
            params.put("rewardedInterShown", 0)
            params.put("sessionIndex", mSessionMgr.sessionNumber)

            addParamsFromResponse(mAppOpenAd?.responseInfo, params)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create params for adShow event. exception - $e")
            e.printStackTrace()
        }
        return params
    }

    // Without an AdValue, value and currency are "NA". Example: valueMicros 1,500,000 becomes 1.5.
    private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject {
        // "value", "currency", "ad_format", "ad_platform", "ad_source", "ad_unit_name"
        val params = JSONObject()
        try {
            params.put("value", adValue?.valueMicros?.div(1E06) ?: "NA")
            params.put("currency", adValue?.currencyCode ?: "NA")
            params.put("ad_format", "appopen")
            params.put("ad_platform", "admob")
            params.put("ad_source", mAdNetwork ?: "admob-unknown")
            params.put("ad_unit_name", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return params
    }

    // The network goes into mIlrdData for the later dismiss notification. Only revenue in whole
    // units and the converted precision are returned.
    internal fun createILRDParametersFor(adValue: AdValue): JSONObject {
        val params = JSONObject()
        try {
            mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            params.put("ilrd_publisher_revenue", adValue.valueMicros / 1E06)
            params.put("ilrd_precision", TTPUtils.convertPrecisionType(adValue.precisionType))
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return params
    }

    // Additional parameters override base keys of the same name; a key that fails to copy is
    // skipped while the rest are still merged.
    internal fun sendAdShowEvent(targets: Long, additionalParameters: JSONObject?) {
        val eventParams = getAdShowEventParams()
        additionalParameters?.let {
            for (key in it.keys()) {
                try {
                    eventParams.put(key, it.get(key))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        mAnalytics?.logEvent(targets, "adShow", eventParams, false, true)
    }

    internal fun sendFirebaseAdImpressionEvent(adValue: AdValue) {
        mAnalytics?.logEvent(
            4L,
            "custom_ad_impression",
            createFirebaseAdImpressionEvent(adValue),
            false,
            true
        )
    }

    private fun sendUiInteractionEvent(type: String) {
        val eventParams = JSONObject()
        try {
            eventParams.put("UIAction", type)
            eventParams.put("UILocation", "NA")
            eventParams.put("UIName", "openAds")
            eventParams.put("UIType", "Popup")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mAnalytics?.logEvent(
            2L,
            "uiInteraction",
            eventParams,
            false,
            true
        )
    }

    private fun sendAdRequestEvent() {
        try {
            val p = JSONObject()
            p.put("adType", AD_TYPE)
            mAnalytics?.logEvent(
                4L,
                "adRequest",
                p,
                false,
                true
            )
        } catch (e: JSONException) {
            Log.e(
                TAG,
                "failed to sendAdRequestEvent to log openAd. exception -$e"
            )
            e.printStackTrace()
        }
    }

    private fun logAdImpression() {
        try {
            val p = JSONObject()
            p.put("adProvider", mAdNetwork ?: "admob-unknown")
            p.put("location", "NA")
            mAnalytics?.logEvent(
                1L,
                "OpenAds Ad Impression", p,
                false,
                true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    internal fun sendAdReadyEvent(isReady: Boolean) {
        try {
            val params = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("adType", AD_TYPE)
            params.put("isReady", isReady)
            addParamsFromResponse(mAppOpenAd?.responseInfo, params)
            mAnalytics?.logEvent(
                4L,
                "adIsReady", params,
                false,
                true
            )
        } catch (e: JSONException) {
            Log.e(
                TAG,
                "failed to sendAdReadyEvent to log open ads. exception -$e"
            )
            e.printStackTrace()
        }
    }

    private fun sendGameAdLocation(popupMgrDecision: String, cached: Boolean) {
        try {
            val params = JSONObject()
            params.put("adType", AD_TYPE)
            params.put("location", "NA")
            params.put("popupMgrDecision", popupMgrDecision)
            params.put("cached", cached)
            mAnalytics?.logEvent(
                4L,
                "gameAdLocation",
                params,
                false,
                true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    // Each mediation field falls back to "NA" when the response info, its extras or its adapter
    // info is missing.
    private fun addParamsFromResponse(responseInfo: ResponseInfo?, params: JSONObject) {
        val bundle = responseInfo?.responseExtras
        val adResponseInfo = responseInfo?.loadedAdapterResponseInfo

        try {
            params.put("mediation_instance_id", adResponseInfo?.adSourceInstanceId ?: "NA")
            params.put("mediation_group_name", bundle?.get("mediation_group_name") ?: "NA")
            params.put("mediation_ab_test", bundle?.get("mediation_ab_test_name") ?: "NA")
            params.put("mediation_ab_variant", bundle?.get("mediation_ab_test_variant") ?: "NA")
        } catch (e: JSONException) {
            Log.e(
                TAG,
                "failed to create createParamsForEventFromResponse. exception -$e"
            )
            e.printStackTrace()
        }
    }

    // The service version is parsed from a fixed literal.
    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("4.1.0.70.5")
    }

    // The new consent string is stored for later launches, then caching is retried, since missing
    // consent is the first gate in handleCaching.
    override fun onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate: ")
        mLocalStorage.setString("openAdsCachedConsent", mPrivacySettings?.consentStr)
        handleCaching("onConsentUpdate")
    }

    // A non-blank key replaces mKey and is stored. A blank key removes the stored one and clears
    // mCachedKeyExists. The disable flag is stored and applied, and a disabled service closes
    // listeners.
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:parameters=$parameters")
        parameters?.let {
            val stringKey = it.optString(ADMOB_KEY)
            if (!stringKey.isNullOrBlank()) {
                mKey = stringKey
                mLocalStorage.setString("openAdsCachedKey", stringKey)
            } else {
                mCachedKeyExists = false
                mLocalStorage.delete("openAdsCachedKey")
            }

            val disableAllAds = it.optBoolean("disableAds", false)
            mLocalStorage.setBoolean("TTPOpenAdsDisableAllAds", disableAllAds)
            changeEnabledStatus(disableAllAds)

            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
                closeAndNotify()
            }

            // If remote config omits this key, the current value is kept.
            mAppOpenBackFromBackground =
                it.optBoolean(APP_OPEN_FROM_BCKG_KEY, mAppOpenBackFromBackground)
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = $mKey")
        // Clearing the wait flag here lets the handleCaching call below load even without a cached
        // key.
        mWaitForRemote = false
        handleCaching("onRemoteConfigReady")
    }

    // Only a change to false retries caching; true simply makes the gates in handleCaching and
    // showAdIfAvailable refuse.
    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:value=$value")
        mNoAdsPurchased = value
        if (!mNoAdsPurchased) {
            handleCaching("noAdsPurchased")
        } else {
            Log.v(TAG, "disabling OpenAds service due to noAds purchase")
        }
    }

    // As one of its own listeners, this instance records the show with the popup manager and
    // pauses other popups.
    override fun onShown() {
        mPopupMgr?.onShow(
            TTPsourceType.TTP_OPENADS,
            "NA",
            mAdNetwork ?: "admob-unknown"
        )
        mPopupNotifier?.requestPopupAction(
            PopupNotifier.Action.PAUSE,
            TTPOpenAdsImpl::class.simpleName
        )
    }

    override fun onShowFailed() {
        mPopupMgr?.onShowFailed(TTPsourceType.TTP_OPENADS)
    }

    // Resumes other popups on every close, whether or not an ad was shown.
    override fun onClosed(ilrdData: JSONObject?) {
        mPopupNotifier?.requestPopupAction(
            PopupNotifier.Action.RESUME,
            TTPOpenAdsImpl::class.simpleName
        )
    }

    override fun onLoaded() {

    }

    // Registers the loading screen as a shown popup and pauses other popups while it waits for the
    // ad.
    override fun showLoadingScreen() {
        mPopupMgr?.onShow(TTPsourceType.TTP_LOADING_SCREEN)
        mPopupNotifier?.requestPopupAction(
            PopupNotifier.Action.PAUSE,
            TTPOpenAdsImpl::class.simpleName
        )
    }

    // Only a true result releases the loading screen from the popup manager and resumes popups;
    // stopShowingLoadingScreen always passes true.
    override fun closeLoadingScreen(result: Boolean) {
        if (result) {
            mPopupMgr?.onClose(TTPsourceType.TTP_LOADING_SCREEN)
            mPopupNotifier?.requestPopupAction(
                PopupNotifier.Action.RESUME,
                TTPOpenAdsImpl::class.simpleName
            )
        }
    }

    override fun onReceivedTTID(ttid: String?) {
    }

    // The loading-screen timeout is exposed here as a class constant equal to OPENADS_SHOW_DELAY.
    companion object {
        const val TIMER_DELAY_SHOWING: Long = OPENADS_SHOW_DELAY
    }
}
