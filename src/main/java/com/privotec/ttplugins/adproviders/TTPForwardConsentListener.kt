/*
 * Callback through which forwarded consent decisions are reported per ad network.
 */
package com.privotec.ttplugins.adproviders

interface TTPForwardConsentListener {
	fun forwardConsentMode(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean)
}
