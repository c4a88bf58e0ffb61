/*
 * Callback for the stages of a rewarded ad load: request start, a loaded RewardedAd, or a
 * LoadAdError, each tagged with a network name.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;

public interface TTPRewardedAdLoadCallback {
    void onRequest();
    void onAdLoaded(RewardedAd rewardedAd, String network);
    void onAdFailedToLoad(LoadAdError loadAdError, String network);
}
