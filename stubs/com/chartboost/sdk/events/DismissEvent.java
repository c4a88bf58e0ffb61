// Stand-in for Chartboost's DismissEvent (the ads SDK is not served here).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public final class DismissEvent {
    private final String mAdID;
    private final Interstitial mAd;

    public DismissEvent(String adID, Interstitial ad) {
        mAdID = adID;
        mAd = ad;
    }

    @Override
    public String toString() {
        return "DismissEvent(adID=" + mAdID + ", location=" + mAd.getLocation() + ")";
    }
}
