// Stand-in for Google Mobile Ads' MediationAdLoadCallback (the ads SDK is not served here): an adapter hands AdMob its loaded ad and gets the ad's callback back.
package com.google.android.gms.ads.mediation;

/**
 * Lacks the SDK's onFailure methods.
 */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);
}
