/*
 * Lifecycle states of one rewarded ad: not loaded, loaded, loading, or on screen.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

enum TTPRewardedAdsStatus {
    NotCached,
    Cached,
    Caching,
    Showing
}
