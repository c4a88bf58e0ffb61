// Stand-in for Google Mobile Ads' MediationAdRequest (the ads SDK is not served here): the targeting of an ad request that AdMob hands a custom event.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
