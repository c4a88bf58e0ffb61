/*
 * Forwards a consent decision to the mediation networks whose ad modules are on the classpath and
 * reports each GDPR forward to an optional listener. The module checks run once, when the object
 * is first used, by trying to load a class from each module. setConsent takes the CCPA path when
 * isCcpaJurisdiction is set and the GDPR path otherwise. Each path calls only the networks tied to
 * the modules present. Only the GDPR path notifies the listener, once per network it sets plus
 * once for admob.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.unity3d.ads.metadata.MetaData
import com.vungle.mediation.VungleConsent
import com.vungle.warren.Vungle

object TTPForwardConsent {
	private const val TAG = "TTPForwardConsent"
	/**
	 * Each flag is true when Class.forName finds the class, so a module left out of the build
	 * turns off the networks that depend on it.
	 */
	private var bannersExists = checkIfServiceExists("com.privotec.ttplugins.tt_plugins_banners.TTPBanners")
	private var interExists = checkIfServiceExists("com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialImpl")
	private var rvExists = checkIfServiceExists("com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl")

	init {
		Log.d(TAG, "init::bannersExists=${bannersExists} interExists=${interExists} rvExists=${rvExists}")
	}

	private fun checkIfServiceExists(className: String): Boolean {
		return try {
			// Only ClassNotFoundException is caught; loading the class also runs its static
			// initializer.
			Class.forName(className)
			true
		} catch (e: ClassNotFoundException) {
			false
		}
	}

	internal fun setConsent(source: TTPAdProviders.Source, context: Context, consentData: TTPConsentData, analyticsListener: TTPForwardConsentListener?) {
		Log.d(TAG, "setConsent::source=${source}")

		if(consentData.isCcpaJurisdiction) {
			setConsentCCPA(context, consentData.gotConsent)
		}else{
			setConsentGDPR(context, consentData.gotConsent, consentData.isUA, consentData.isInEU, consentData.version, analyticsListener)
		}
	}

	private fun setConsentGDPR(context: Context, gotConsent: Boolean, isUA: Boolean,
	                           isInEU: Boolean, version: String?, analyticsListener: TTPForwardConsentListener?) {
		Log.d(TAG, "setConsentGDPR:: ")

		// Any one of the three modules is enough for IronSource and Vungle; Unity Ads needs
		// interstitials or rewarded ads.
		if(bannersExists || interExists || rvExists) {
			setConsentIronSource(gotConsent, isUA, isInEU, analyticsListener)
			setConsentVungle(gotConsent, isUA, version, isInEU, analyticsListener)
		}
		if(bannersExists || interExists) {
			setConsentInMobi(gotConsent, isUA, isInEU, analyticsListener)
		}
		if(interExists || rvExists) {
			setConsentUnityAds(context, gotConsent, isUA, isInEU, analyticsListener)
		}
		// Reported even when no ad module is present.
		analyticsListener?.forwardConsentMode("admob", gotConsent, isUA, isInEU)
	}

	/**
	 * Unlike the GDPR path, nothing here notifies the analytics listener.
	 */
	private fun setConsentCCPA(context: Context, gotConsent: Boolean) {
		Log.d(TAG, "setConsentCCPA:: ")

		if(bannersExists || interExists || rvExists) {
			setConsentIronSourceCCPA(gotConsent)
			setConsentVungleCCPA(gotConsent)
		}
		if(interExists || rvExists) {
			setConsentUnityAdsCCPA(context, gotConsent)
		}
	}

	private fun setConsentIronSource(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean, analyticsListener: TTPForwardConsentListener?) {
		Log.d(TAG, "setConsentIronSource gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(!isUA) "NO" else "YES"}")
		IronSource.setConsent(gotConsent)
		analyticsListener?.forwardConsentMode("ironsource", gotConsent, isUA, isInEU)
	}

	private fun setConsentVungle(gotConsent: Boolean, isUA: Boolean, version: String?, isInEU: Boolean, analyticsListener: TTPForwardConsentListener?) {
		Log.d(TAG, "setConsentVungle gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(!isUA) "NO" else "YES"}")
		// A null version falls back to 1.0.
		VungleConsent.updateConsentStatus(
			if (gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, version ?: "1.0"
		)
		analyticsListener?.forwardConsentMode("vungle", gotConsent, isUA, isInEU)
	}

	private fun setConsentUnityAds(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean, analyticsListener: TTPForwardConsentListener?) {
		Log.d(TAG, "setConsentUnityAds gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(!isUA) "NO" else "YES"}")
		val unityMetaData = MetaData(context)
		// The GDPR path writes gdpr.consent while the CCPA path writes privacy.consent.
		unityMetaData["gdpr.consent"] = gotConsent
		unityMetaData.commit()
		analyticsListener?.forwardConsentMode("unityads", gotConsent, isUA, isInEU)
	}

	private fun setConsentIronSourceCCPA(gotConsent: Boolean) {
		Log.d(TAG, "setConsentIronSourceCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
		// do_not_sell is the inverse of consent: consent given sends NO, refused sends YES.
		IronSource.setMetaData("do_not_sell", if(gotConsent) "NO" else "YES")
	}

	private fun setConsentVungleCCPA(gotConsent: Boolean) {
		Log.d(TAG, "setConsentVungleCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
		Vungle.updateCCPAStatus(if (gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT)
	}

	private fun setConsentUnityAdsCCPA(context: Context, gotConsent: Boolean) {
		Log.d(TAG, "setConsentUnityAdsCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
		val unityMetaData = MetaData(context)
		unityMetaData["privacy.consent"] = gotConsent
		unityMetaData.commit()
	}

	private fun setConsentInMobi(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean, analyticsListener: TTPForwardConsentListener?) {
		// consent is not forwarded to InMobi
	}
}
