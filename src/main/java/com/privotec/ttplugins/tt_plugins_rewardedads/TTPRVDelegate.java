/*
 * Rewarded ad events for the game: readiness, show, show failure, close.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

public interface TTPRVDelegate {
    void onReady(boolean loaded);

    void onShown();

    void onShowFailed();

    void onClosed(boolean shouldReward);
}
