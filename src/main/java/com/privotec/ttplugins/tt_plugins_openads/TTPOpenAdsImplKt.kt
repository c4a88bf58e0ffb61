@file:JvmName("TTPOpenAdsImplKt")

package com.privotec.ttplugins.tt_plugins_openads

private const val TAG = "TTPOpenAdsImpl"
private const val FIRST_SESSION_STATUS = "first session"
private const val DISABLED_STATUS = "disabled"
private const val NO_ADS_STATUS = "no ads purchased"
private const val CONSENT_STATUS = "consent will be shown"
private const val KEY_MISSING_STATUS = "key missing"
private const val SHOULD_SHOW_STATUS = "should show"
private const val DONT_SHOW_AFTER_BCKG_STATUS = "should not show after background"
private const val FAILED_TO_LOAD_STATUS = "failed to load"
private const val INTERNAL_LOGIC_STATUS = "internal logic"
private const val TIMEOUT_STATUS = "timeout"
private const val AD_NOT_AVAILABLE = "ad is not available (no fill)"

private const val OPENADS_SHOW_DELAY = 10000L /* 10 seconds */
private const val OPENADS_CACHING_DELAY =
    30000L /* 30 seconds */

private const val NUM_HOURS = 4 //hours

private const val AD_TYPE = "APP_OPEN"
private const val OPEN_ADS = "openads"
private const val ADMOB_KEY = "appOpenAdMobKey"
private const val APP_OPEN_FROM_BCKG_KEY = "appOpenBackFromBackground"


private const val TEST_OPEN_ADS_DEVICES = "testDevices"

private val mRemoteParameters = arrayOf(
    ADMOB_KEY,
    "disableAds"
)

internal val mRemoteParametersSet = mRemoteParameters.toHashSet()
