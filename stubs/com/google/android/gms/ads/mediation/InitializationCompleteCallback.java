// Stand-in for Google Mobile Ads' mediation InitializationCompleteCallback (the ads SDK is not served here): an adapter tells AdMob it is initialised.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();
}
