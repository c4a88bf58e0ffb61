// Stand-in for Chartboost's ShowEvent (the ads SDK is not served here).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Interstitial;

public final class ShowEvent {
    private final String mAdID;
    private final Interstitial mAd;

    public ShowEvent(String adID, Interstitial ad) {
        mAdID = adID;
        mAd = ad;
    }

    @Override
    public String toString() {
        return "ShowEvent(adID=" + mAdID + ", location=" + mAd.getLocation() + ")";
    }
}
