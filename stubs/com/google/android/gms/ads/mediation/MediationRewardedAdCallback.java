// Stand-in for Google Mobile Ads' MediationRewardedAdCallback (the ads SDK is not served here): what a mediated rewarded ad reports to AdMob.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Lacks the SDK's onAdFailedToShow.
 */
public interface MediationRewardedAdCallback {
    void onAdOpened();

    void onVideoStart();

    void reportAdImpression();

    void reportAdClicked();

    void onVideoComplete();

    void onUserEarnedReward(RewardItem rewardItem);

    void onAdClosed();
}
