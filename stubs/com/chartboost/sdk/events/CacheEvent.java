// Stand-in for Chartboost's CacheEvent (the ads SDK is not served here): the ad a cache request was for.
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public final class CacheEvent {
    private final String mAdID;
    private final Interstitial mAd;

    public CacheEvent(String adID, Interstitial ad) {
        mAdID = adID;
        mAd = ad;
    }

    public String getAdID() {
        return mAdID;
    }

    public Interstitial getAd() {
        return mAd;
    }
}
