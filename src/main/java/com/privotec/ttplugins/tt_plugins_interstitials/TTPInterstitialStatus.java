/*
 * Load-and-show states that a TTPInterstitialAd moves through, read by its manager.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

public enum TTPInterstitialStatus {
    NotCached,
    Cached,
    Caching,
    Showing
}
