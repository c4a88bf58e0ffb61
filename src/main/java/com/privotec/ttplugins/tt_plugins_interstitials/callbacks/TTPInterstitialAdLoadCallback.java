/*
 * Receives the outcome of an interstitial load: the request, the loaded ad with the network that
 * served it, or the failure.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public interface TTPInterstitialAdLoadCallback {
    void onRequest();
    void onAdLoaded(InterstitialAd interstitialAd, String network);
    void onAdFailedToLoad(LoadAdError loadAdError, String network);
}
