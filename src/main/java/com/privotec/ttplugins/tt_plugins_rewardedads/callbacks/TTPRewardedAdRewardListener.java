/*
 * Callback that receives the RewardItem a user earned, along with a mediation name string.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface TTPRewardedAdRewardListener {
    void onUserEarnedReward(RewardItem rewardItem, String rewardedAdMediation);
}
