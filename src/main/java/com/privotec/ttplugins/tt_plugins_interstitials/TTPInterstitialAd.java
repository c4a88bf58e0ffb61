/*
 * Wraps one AdMob InterstitialAd for a single ad unit key through its load and show life cycle.
 * cacheAd moves the status from NotCached to Caching and loads on the UI thread. A successful load
 * stores the ad, sets Cached, records the mediation network name and installs callbacks that
 * forward show and paid events. show sets Showing, and dismissal or a failed show return to
 * NotCached and drop the ad so the next cache call loads a new one. A failed load also returns to
 * NotCached with no ad.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;

public class TTPInterstitialAd {
    private final static String TAG = TTPInterstitialAd.class.getSimpleName();

    //region member variables
    private InterstitialAd mInterstitial;
    /**
     * Ad unit id passed to InterstitialAd.load; an empty key stops caching.
     */
    private String mKey;
    private boolean mEnabled;
    /**
     * Null until the first load callback, then the converted mediation name or "admob-unknown".
     */
    private String mAdNetwork;
    private final Activity mActivity;

    private TTPInterstitialStatus mStatus;
    //endregion

    //region constructor
    public TTPInterstitialAd(String key, Activity activity) {
        Log.d(TAG, "init:key=" + key);
        mKey = key;
        mEnabled = true;
        mActivity = activity;

        mStatus = TTPInterstitialStatus.NotCached;
    }
    //endregion

    //region status
    public boolean notCached() {
        return mStatus == TTPInterstitialStatus.NotCached;
    }

    public boolean cached() {
        return mStatus == TTPInterstitialStatus.Cached;
    }

    /**
     * True from show() until the ad is dismissed or fails to show.
     */
    public boolean isViewVisible() {
        return mStatus == TTPInterstitialStatus.Showing;
    }
    //endregion

    //region key and enabled
    public boolean keyIsEmpty() {
        return TextUtils.isEmpty(mKey);
    }

    public boolean enabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public String getAdNetwork() {
        return mAdNetwork;
    }
    //endregion

    //region can show
    public ResponseInfo getResponseInfo() {
        return mInterstitial != null ? mInterstitial.getResponseInfo() : null;
    }

    public boolean canShowWithoutInternetConnection() {
        // Only the "admob-adcolony" and "admob-ironsource" networks need a connection; for
        // example, an "admob-adcolony" ad offline gives false, while any other network gives true.
        return ((!mAdNetwork.equals("admob-adcolony")) && (!mAdNetwork.equals("admob-ironsource"))) || TTPUtils.isNetworkAvailable(mActivity);
    }

    public boolean isLoaded() {
        // The reference is set in onAdLoaded and cleared on dismissal, failed show or failed load.
        return mInterstitial != null;
    }

    public boolean isReady() {
        // A showing ad still has its reference but is no longer Cached, so this is false during
        // Showing.
        return isLoaded() && cached();
    }
    //endregion

    //region isCaching
    public void setStatusNotCached() {
        // Resets only the status; mInterstitial is kept, so isLoaded stays true and
        // cacheAdIfNeeded still skips.
        mStatus = TTPInterstitialStatus.NotCached;
    }

    //endregion

    //region cache interstitial ad
    public void cacheAdIfNeeded(TTPInterstitialAdLoadCallback interstitialAdLoadCallback, TTPInterstitialAdShowCallback interstitialAdShowCallback) {
        Log.d(TAG, "cacheAdIfNeeded:");
        // Three guards: a key must exist, the status must be NotCached (Caching, Cached and
        // Showing all skip), and no ad may be held.
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing interstitial key - ad will not load");
            return;
        }

        if (!notCached()) {
            return;
        }

        if (isLoaded()) {
            return;
        }

        cacheAd(interstitialAdLoadCallback, interstitialAdShowCallback);
    }
    //endregion

    private void setFullScreenContentCallback(final TTPInterstitialAdShowCallback interstitialAdShowCallback){
        mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                synchronized(this) {
                    mStatus = TTPInterstitialStatus.NotCached;
                }
                // Clearing the reference makes isLoaded false, so the next cacheAdIfNeeded can
                // start a new load.
                mInterstitial = null;
                interstitialAdShowCallback.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                interstitialAdShowCallback.onAdShowedFullScreenContent(mAdNetwork);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                synchronized(this) {
                    mStatus = TTPInterstitialStatus.NotCached;
                }
                mInterstitial = null;

                interstitialAdShowCallback.onAdDismissedFullScreenContent(mAdNetwork);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                interstitialAdShowCallback.onAdImpression(mAdNetwork);
            }

            @Override
            public void onAdClicked(){
                super.onAdClicked();
                interstitialAdShowCallback.onAdClicked(mAdNetwork);
            }
        });
    }

    private void setOnPaidEventListener(final TTPInterstitialAdShowCallback interstitialAdShowCallback){
        mInterstitial.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                interstitialAdShowCallback.onPaidEvent(adValue, mAdNetwork);
            }
        });
    }

    public void cacheAd(final TTPInterstitialAdLoadCallback interstitialAdLoadCallback, final TTPInterstitialAdShowCallback interstitialAdShowCallback) {
        Log.d(TAG, "cacheAd:");
        // The request and its extras are built by TTPAdProviders.
        final AdRequest adRequest = TTPAdProviders.INSTANCE.createAdRequestWithExtras();

        // Set before the load is posted, so repeated cacheAdIfNeeded calls during loading are
        // skipped.
        mStatus = TTPInterstitialStatus.Caching;
        interstitialAdLoadCallback.onRequest();

        // The AdMob load is run on the activity's UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                InterstitialAd.load(mActivity, mKey, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // The mInterstitial reference will be null until
                                // an ad is loaded.
                                Log.d(TAG, "onAdLoaded:");
                                // Stored before the callbacks are installed, because both setters
                                // call methods on mInterstitial.
                                mInterstitial = interstitialAd;
                                synchronized(this) {
                                    mStatus = TTPInterstitialStatus.Cached;
                                }

                                    ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                                    String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
                                    AdapterResponseInfo adapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
                                    String adSourceName = adapterResponseInfo != null ? adapterResponseInfo.getAdSourceName() : null;
                                    // The name comes from the mediation adapter class and the
                                    // loaded ad source; it tags every later show and paid
                                    // callback.
                                    mAdNetwork = TTPUtils.convertAdMobMedName(mediationAdapterClassName, adSourceName);

                                    // Show and paid callbacks exist only after a successful load,
                                    // and they report to the show callback given to this cacheAd
                                    // call.
                                    setFullScreenContentCallback(interstitialAdShowCallback);

                                    setOnPaidEventListener(interstitialAdShowCallback);

                                interstitialAdLoadCallback.onAdLoaded(interstitialAd, mAdNetwork);
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.d(TAG, "onAdFailedToLoad:" + loadAdError.toString());
                                synchronized(this) {
                                    mStatus = TTPInterstitialStatus.NotCached;
                                }
                                mInterstitial = null;
                                    // Failed loads report and keep "admob-unknown" as the network.
                                    mAdNetwork = "admob-unknown";

                                interstitialAdLoadCallback.onAdFailedToLoad(loadAdError, mAdNetwork);
                            }
                        });
            }
        });
    }

    //region show
    public void show() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized(this) {
                    // Status becomes Showing before the ad is shown; call only when isLoaded() is
                    // true, because mInterstitial is used directly.
                    mStatus = TTPInterstitialStatus.Showing;
                }
                mInterstitial.show(mActivity);
            }
        });
    }

    public TTPInterstitialStatus getStatus(){
        return mStatus;
    }
    //endregion
}
