/*
 * Callback for full-screen rewarded ad events (shown, dismissed, failed to show with an AdError),
 * each tagged by network and placement, plus paid events that carry an AdValue.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;

public interface TTPRewardedAdShowCallback {
    void onAdDismissedFullScreenContent(String network, String placement);
    void onAdFailedToShowFullScreenContent(String network, String placement, AdError adError);
    void onAdShowedFullScreenContent(String network, String placement);
    void onPaidEvent(AdValue adValue, String network);
}
