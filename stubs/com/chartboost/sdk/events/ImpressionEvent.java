// Stand-in for Chartboost's ImpressionEvent (the ads SDK is not served here).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public final class ImpressionEvent {
    private final String mAdID;
    private final Interstitial mAd;

    public ImpressionEvent(String adID, Interstitial ad) {
        mAdID = adID;
        mAd = ad;
    }

    @Override
    public String toString() {
        return "ImpressionEvent(adID=" + mAdID + ", location=" + mAd.getLocation() + ")";
    }
}
