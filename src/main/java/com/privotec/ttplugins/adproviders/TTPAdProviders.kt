/*
 * Holds the process-wide ad consent state, applies it to AdMob and IronSource, and passes the
 * per-network forwarding to TTPForwardConsent. initAdmob starts AdMob through
 * TTPAdProvidersInitializer, so MobileAds.initialize runs at most once, and each caller's listener
 * fires when that first run completes. setConsent stores the latest TTPConsentData and
 * reconfigures MobileAds on every call. It forwards consent only when the yes/no answer differs
 * from the last recorded one. createAdRequestWithExtras reads the stored data.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.mediationsdk.IronSource

object TTPAdProviders {
	private const val TAG = "TTPAdProviders"
	/**
	 * Built from an empty map, so gotConsent is true and every other flag false until setConsent
	 * replaces it; requests built before then get no extras.
	 */
	private var mConsentData: TTPConsentData = TTPConsentData(hashMapOf())
	/**
	 * Last consent answer that was forwarded; UNKNOWN until the first setConsent, so that call is
	 * never skipped.
	 */
	private var mConsentMode = ConsentGiven.UNKNOWN

	enum class Source {
		Banners, Interstitial, RewardedVideo, RewardedInter, AppOpen
	}

	enum class ConsentGiven {
		UNKNOWN, YES, NO
	}

	fun initAdmob(context: Context, source: Source, analyticsListener: TTPForwardConsentListener?, listener: TTPInitAdmobListener) {
		Log.d(TAG, "initAdmob: source=$source")
		// Only the first caller's initCallback runs; every listener's endCallback runs once
		// initialization ends, or at once if it already has.
		TTPAdProvidersInitializer.performOnce(object : TTPAdProvidersInitializer.Listener {
			override fun initCallback() {
				MobileAds.initialize(context) { initializationStatus ->
					var log = StringBuilder()
					Log.d(TAG, "initAdmob: AdMob initialization complete")
					val adapterStatusMap = initializationStatus.adapterStatusMap
					for (adapterClass in adapterStatusMap.keys) {
						val status = adapterStatusMap[adapterClass]
						if(status == null) {
							continue
						}

						log.append("Adapter:").append(adapterClass).append(", status: ")
							.append(status.description).append(" state: ")
							.append(status.initializationState.toString())
							.append(" latency : ").append(status.latency).append('\n')
					}
					Log.d(TAG, "initAdmob: AdMob initialization complete. Adapter Statuses: ${log}")
					// Marks initialization done and fires the queued endCallbacks, which call each
					// listener's admobInitialized.
					TTPAdProvidersInitializer.onPerformEndCallback()
				}
			}

			override fun endCallback() {
				listener.admobInitialized()
			}
		})
	}

	fun setConsent(source: Source, context: Context, consentData: TTPConsentData, testDevices: List<String>, analyticsListener: TTPForwardConsentListener?) {
		mConsentData = consentData
		Log.d(TAG, "setConsent = ${mConsentData.gotConsent}, ${mConsentMode}")
		// Runs before the change check, so child-directed, under-age and test device settings
		// update even when consent is unchanged.
		setMobileAdsConfig(consentData.tagForChildDirectedTreatment, consentData.isUA, testDevices)

		synchronized(this) {
			// mConsentData already holds the new data, so this compares the previous mode with the
			// new answer: mode YES with new gotConsent false counts as changed, while YES with
			// true returns here.
			if(!consentChanged(mConsentMode)) {
				Log.d(TAG, "setConsent No need to set consent - consent has not changed.")
				return
			}
			mConsentMode = if(consentData.gotConsent) ConsentGiven.YES else ConsentGiven.NO
		}

		if(consentData.isUA) {
			IronSource.setMetaData("is_deviceid_optout", "true")
			IronSource.setMetaData("is_child_directed", "true")
			Log.v(TAG, "addExtrasToRequest tag_for_under_age_of_consent - YES")
		}

		Log.v(
			TAG, "addExtrasToRequest " +
					"tagForChildDirectedTreatment ${if(consentData.tagForChildDirectedTreatment) "YES" else "NO"}"
		)

		TTPForwardConsent.setConsent(source, context, consentData, analyticsListener)
	}

	/**
	 * True when no answer is recorded yet or when the given mode disagrees with gotConsent in the
	 * stored data.
	 */
	fun consentChanged(consentGiven: ConsentGiven): Boolean {
		return (consentGiven == ConsentGiven.UNKNOWN) ||
				(consentGiven == ConsentGiven.YES && !mConsentData.gotConsent) ||
				(consentGiven == ConsentGiven.NO && mConsentData.gotConsent)
	}

	fun setMobileAdsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>) {
		MobileAds.setRequestConfiguration(
			MobileAds.getRequestConfiguration()
				.toBuilder()
				.setTagForChildDirectedTreatment(
					if(tagForChildDirectedTreatment)
						RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
					else
						RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
				)
				.setTagForUnderAgeOfConsent(
					if(isUA)
						RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
					else
						RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
				)
				.setTestDeviceIds(testDevices)
				.build()
		)
	}

	fun createAdRequestWithExtras(): AdRequest {
		val adRequestBuilder = AdRequest.Builder()
		// CCPA jurisdictions use the restricted data processing flag, others the non-personalized ads flag
		val npa =
			if (mConsentData.isCcpaJurisdiction) {
					"rdp"
			}else {
					"npa"
			}

		var extras: Bundle? = null
		// With consent given no bundle is attached; without it, isCcpaJurisdiction true gives
		// extras rdp=1 and false gives npa=1.
		if(!mConsentData.gotConsent) {
			extras = Bundle()
			Log.v(TAG, "addExtrasToRequest $npa - 1")
			extras.putString(npa, "1")
		}

		if(extras != null) {
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
		}

		return adRequestBuilder.build()
	}
}
