// Stand-in for Google Mobile Ads' CustomEventInterstitialListener (the ads SDK is not served here): what an interstitial custom event reports to AdMob.
package com.google.android.gms.ads.mediation.customevent;

/**
 * Lacks the SDK's onAdFailedToLoad.
 */
public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
