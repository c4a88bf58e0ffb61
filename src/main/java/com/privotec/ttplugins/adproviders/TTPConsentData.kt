/*
 * Turns a loosely typed privacy map into a typed consent record, filling missing keys with
 * defaults.
 */
package com.privotec.ttplugins.adproviders

/**
 * A missing key yields default; a present value that is not a Boolean makes the cast throw.
 */
private fun privacyFlag(privacyMap: HashMap<String, Any>, key: String, default: Boolean): Boolean {
	return if(privacyMap.containsKey(key)) {
		privacyMap[key] as Boolean
	} else {
		default
	}
}

data class TTPConsentData(val tagForChildDirectedTreatment: Boolean,
                          val isUA: Boolean,
                          val gotConsent: Boolean,
                          val version: String?,
                          val isInEU: Boolean,
                          val isCcpaJurisdiction: Boolean) {
	/**
	 * Missing keys default to false except gotConsent, which defaults to true; a missing version
	 * becomes null.
	 */
	constructor(privacyMap: HashMap<String, Any>) : this(
		privacyFlag(privacyMap, "tagForChildDirectedTreatment", false),
		privacyFlag(privacyMap, "isUA", false),
		privacyFlag(privacyMap, "gotConsent", true),
		privacyMap["version"] as String?,
		privacyFlag(privacyMap, "isInEU", false),
		privacyFlag(privacyMap, "isCcpaJurisdiction", false)
	)
}
