/*
 * Receives the full-screen events of a shown interstitial: failed show, shown, dismissed,
 * impression, click and paid value, all but the failure tagged with the network.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;

public interface TTPInterstitialAdShowCallback {
    void onAdFailedToShowFullScreenContent(AdError adError);
    void onAdShowedFullScreenContent(String network);
    void onAdDismissedFullScreenContent(String network);
    void onAdImpression(String network);
    void onAdClicked(String network);
    void onPaidEvent(AdValue adValue, String network);
}
