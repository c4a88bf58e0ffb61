// Stand-in for Google Mobile Ads' MediationRewardedAd (the ads SDK is not served here): a loaded mediated rewarded ad that AdMob shows.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
