/*
 * Plugs a house interstitial into AdMob mediation as a rewarded ad. AdMob calls initialize, which
 * reports success at once, then loadRewardedAd, which reports a successful load immediately and
 * keeps the returned rewarded-ad callback. showAd then builds a house interstitial with this
 * object as its listener and shows it. That interstitial's onShown, onClicked and onClosed events
 * are translated into the matching AdMob callback events, and each is dropped while no load has
 * stored a callback.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitial;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

import java.util.List;

public class TTPHouseRVAdmobAdapter extends Adapter implements MediationRewardedAd, TTPHouseInterstitialListener {

    private static final String TAG = TTPHouseRVAdmobAdapter.class.getSimpleName();
    /**
     * Set by loadRewardedAd and null until then; each listener method checks it, so events that
     * arrive before a load are ignored.
     */
    private MediationRewardedAdCallback mRewardedAdCallback;
    TTPHouseInterstitial mHouseInterstitial;

    @Override
    public void showAd(Context context) {
        // A new interstitial is created on every show call, replacing the reference held from the
        // previous one.
        mHouseInterstitial = TTPHouseInterstitialFactory.getInstance().createHouseInterstitial(this);
        mHouseInterstitial.show();
        Log.d(TAG, "TTPHouseRVAdmobAdapter  showAd");
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> configurations) {
        Log.d(TAG, "TTPHouseRVAdmobAdapter  initialize");
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // onSuccess returns the callback used later to report show events; no request is made
        // here, so the ad counts as loaded straight away.
        mRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
        Log.d(TAG, "TTPHouseRVAdmobAdapter  loadRewardedAd");
    }

    @Override
    public void onShown() {
        Log.d(TAG, "TTPHouseRVAdmobAdapter  onShown");
        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.onAdOpened();
            mRewardedAdCallback.onVideoStart();
            mRewardedAdCallback.reportAdImpression();
        }
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onShown  onShown");

        if (mRewardedAdCallback != null) {
            // Closing the house ad counts as a finished video and a granted reward of amount 0
            // with type houseInter. The order is completion, then reward, then close.
            mRewardedAdCallback.onVideoComplete();
            mRewardedAdCallback.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return 0;
                }

                @Override
                public String getType() {
                    return "houseInter";
                }
            });

            mRewardedAdCallback.onAdClosed();
        }
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked  onShown");

        if (mRewardedAdCallback != null) {
            mRewardedAdCallback.reportAdClicked();
        }
    }
}
