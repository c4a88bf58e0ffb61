// Stand-in for Google Mobile Ads' MediationRewardedAdConfiguration (the ads SDK is not served here): the settings of one rewarded ad request that AdMob hands an adapter.
package com.google.android.gms.ads.mediation;

public class MediationRewardedAdConfiguration {
}
