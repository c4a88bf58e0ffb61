/*
 * Wraps one AdMob RewardedAd slot and tracks its lifecycle in mStatus. cacheAdIfNeeded starts a
 * load only when the key is usable and no ad is cached or loading. cacheAd marks the slot Caching,
 * issues a fresh ad id and loads on the UI thread. On load it stores the ad, resolves the network
 * name and attaches full-screen and paid-event callbacks that report through the show callback,
 * and show then presents the ad on the UI thread. Dismissal or a failed show returns the slot to
 * NotCached and drops the ad, so a new load is needed after each show.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdRewardListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;

import java.util.List;
import java.util.UUID;

public class TTPRewardedVideoAd {

    private static final String TAG = TTPRewardedVideoAd.class.getSimpleName();
    /**
     * AdMob ad unit id; an empty value or the literal "disable" stops loading (see keyIsEmpty).
     */
    private String mKey;
    private RewardedAd mRewardedVideoAd;
    private TTPRewardedAdsStatus mStatus;
    /**
     * A random UUID made for each load attempt and passed to the show callbacks, so their events
     * can be tied to one load.
     */
    private String mAdId;
    /**
     * Network name resolved after a load; it is null before any load and admob-unknown after a
     * failed one.
     */
    private String mAdNetwork = null;
    private final Activity mActivity;
    private boolean mEnabled;

    public TTPRewardedVideoAd(String key, Activity activity) {
        Log.d(TAG, "init:key=" + key);
        mKey = key;
        mActivity = activity;
        mEnabled = true;
        mStatus = TTPRewardedAdsStatus.NotCached;
    }

    public boolean loaded() {
        return mRewardedVideoAd != null;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean keyIsEmpty() {
        return TextUtils.isEmpty(mKey) || mKey.equals("disable");
    }

    public boolean isViewVisible() {
        return mStatus == TTPRewardedAdsStatus.Showing;
    }

    public boolean cached() {
        return mStatus == TTPRewardedAdsStatus.Cached;
    }

    public boolean caching() {
        return mStatus == TTPRewardedAdsStatus.Caching;
    }

    public boolean notCached() {
        // True when no ad object is held or the status is anything but Cached. For example, during
        // Showing the ad object still exists, but the status makes this true.
        return mRewardedVideoAd == null || !cached();
    }

    public String getAdId() {
        return mAdId;
    }

    /**
     * The status is written on a new thread, so the change lands some time after this call returns
     * and cannot be read back at once.
     */
    public void setStatusAsync(TTPRewardedAdsStatus status) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    mStatus = status;
                }
            }
        });
        thread.start();
    }

    public String getAdNetwork() {
        // A missing or empty name falls back to admob-unknown.
        if (mAdNetwork == null || mAdNetwork.length() == 0)
            return "admob-unknown";
        return mAdNetwork;
    }

    public List<AdapterResponseInfo> getAdapterResponseInfo() {
        if (mRewardedVideoAd != null) {
            return mRewardedVideoAd.getResponseInfo().getAdapterResponses();
        }
        return null;
    }

    public ResponseInfo getResponseInfo() {
        if (mRewardedVideoAd != null) {
            return mRewardedVideoAd.getResponseInfo();
        }
        return null;
    }

    public void cacheAdIfNeeded(TTPRewardedAdLoadCallback rewardedAdLoadCallback, TTPRewardedAdShowCallback rewardedAdShowCallback) {
        Log.d(TAG, "cacheAdIfNeeded:");
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing rewarded ads key - ad will not load");
            return;
        }
        // For example, status Caching gives notCached true but caching true, so no second request
        // starts while one is in flight.
        if (notCached() && !caching()) {
            cacheAd(rewardedAdLoadCallback, rewardedAdShowCallback);
        }
    }

    public void show(final TTPRewardedAdRewardListener rewardListener) {
        // Expects loaded() to be true; the ad field is read only when the runnable runs on the UI
        // thread, and the reward listener receives the network name resolved at load time.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRewardedVideoAd.show(mActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        rewardListener.onUserEarnedReward(rewardItem, mAdNetwork);
                    }
                });
            }
        });
    }

    private void setOnPaidEventListener(final TTPRewardedAdShowCallback rewardedAdShowCallback) {
        // Each paid event is forwarded together with the network name resolved at load.
        mRewardedVideoAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                rewardedAdShowCallback.onPaidEvent(adValue, mAdNetwork);
            }
        });
    }

    private void setFullScreenContentCallback(final TTPRewardedAdShowCallback rewardedAdShowCallback) {
        mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                synchronized (this) {
                    mStatus = TTPRewardedAdsStatus.NotCached;
                }
                // Dropping the ad makes loaded() false, so the next cacheAdIfNeeded starts a new
                // load.
                mRewardedVideoAd = null;
                rewardedAdShowCallback.onAdFailedToShowFullScreenContent(mAdNetwork, mAdId, adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                synchronized (this) {
                    // Showing makes cached() false and isViewVisible() true until the ad is
                    // dismissed or fails.
                    mStatus = TTPRewardedAdsStatus.Showing;
                }
                rewardedAdShowCallback.onAdShowedFullScreenContent(mAdNetwork, mAdId);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                synchronized (this) {
                    mStatus = TTPRewardedAdsStatus.NotCached;
                }
                mRewardedVideoAd = null;
                rewardedAdShowCallback.onAdDismissedFullScreenContent(mAdNetwork, mAdId);
            }
        });
    }

    private void cacheAd(final TTPRewardedAdLoadCallback rewardedAdLoadCallback, final TTPRewardedAdShowCallback rewardedAdShowCallback) {
        Log.d(TAG, "cacheAd:");
        synchronized (this) {
            mStatus = TTPRewardedAdsStatus.Caching;
        }

        // The id is assigned before the request, so every callback of this load reports the same
        // id.
        mAdId = UUID.randomUUID().toString();

        // onRequest fires on the calling thread before the load is posted to the UI thread.
        rewardedAdLoadCallback.onRequest();

        final AdRequest adRequest = TTPAdProviders.INSTANCE.createAdRequestWithExtras();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd.load(mActivity, mKey, adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        Log.d(TAG, "onAdLoaded:");
                        mRewardedVideoAd = rewardedAd;

                        synchronized (this) {
                            mStatus = TTPRewardedAdsStatus.Cached;
                        }
                        // The adapter class name and the loaded adapter's source name are both
                        // passed to convertAdMobMedName; the source name stays null when the
                        // response has no loaded adapter info.
                        String mediationAdapterClass = mRewardedVideoAd.getResponseInfo().getMediationAdapterClassName();
                        AdapterResponseInfo loadedAdapterResponseInfo = mRewardedVideoAd.getResponseInfo().getLoadedAdapterResponseInfo();
                        String adNetworkName = null;
                        if (loadedAdapterResponseInfo != null) {
                            adNetworkName = loadedAdapterResponseInfo.getAdSourceName();
                        }
                        mAdNetwork = TTPUtils.convertAdMobMedName(mediationAdapterClass, adNetworkName);
                        // Callbacks are attached before onAdLoaded is reported, so a show started
                        // from that callback already reports its events.
                        setFullScreenContentCallback(rewardedAdShowCallback);
                        setOnPaidEventListener(rewardedAdShowCallback);
                        rewardedAdLoadCallback.onAdLoaded(mRewardedVideoAd, mAdNetwork);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "onAdFailedToLoad:" + loadAdError);
                        synchronized (this) {
                            mStatus = TTPRewardedAdsStatus.NotCached;
                        }
                        // After a failure the network name is reset and the ad is dropped, so
                        // loaded() is false and a later cacheAdIfNeeded will retry.
                        mAdNetwork = "admob-unknown";
                        mRewardedVideoAd = null;
                        rewardedAdLoadCallback.onAdFailedToLoad(loadAdError, mAdNetwork);
                    }
                });
            }
        });
    }

}
