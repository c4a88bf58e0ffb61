/*
 * Lets AdMob mediation serve a house interstitial as a custom event. requestInterstitialAd creates
 * the house interstitial through its factory, passing this adapter as its listener, stores AdMob's
 * listener and reports the ad as loaded straight away. showInterstitial delegates to the house
 * interstitial, whose shown, closed and clicked callbacks are relayed to AdMob as opened, closed
 * and clicked.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitial;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

public class TTPHouseInterstitialAdmobAdapter implements TTPHouseInterstitialListener, CustomEventInterstitial {

    TTPHouseInterstitial mHouseInterstitial;
    CustomEventInterstitialListener mListener;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        mHouseInterstitial = TTPHouseInterstitialFactory.getInstance().createHouseInterstitial(this);

        mListener = customEventInterstitialListener;
        // Loaded is reported at once, without waiting on any load result from the house
        // interstitial.
        customEventInterstitialListener.onAdLoaded();
    }

    @Override
    public void showInterstitial() {
        // Calling show before any request does nothing.
        if (mHouseInterstitial != null){
            mHouseInterstitial.show();
        }
    }

    @Override
    public void onDestroy() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {
    }

    @Override
    public void onShown() {
        // Relies on requestInterstitialAd having already stored mListener.
        mListener.onAdOpened();
    }

    @Override
    public void onClosed() {
        mListener.onAdClosed();
    }

    @Override
    public void onClicked() {
        mListener.onAdClicked();
    }
}
