/*
 * Caching waits on conditions that arrive separately: AdMob initialization, connectivity, the
 * remote config answer, the no-ads purchase, the manager's enabled flag, a non-empty key and known
 * consent. Events that can lift one of them call handleCaching, which asks
 * TTPRewardedVideoAdsManager to cache only when all of them hold. Load and show callbacks come
 * back to this class and are passed on to mListeners, which holds the one delegate chosen at
 * construction: Unity messages when a TTPUnityMessenger service exists, local broadcasts
 * otherwise. mRewarded is cleared on each show and reported on close.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.adproviders.TTPConsentData;
import com.privotec.ttplugins.adproviders.TTPInitAdmobListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.android.TTPNativeRVDelegate;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdRewardListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.unity.TTPUnityRVDelegate;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

// The rewarded video ads service: caches, shows, tells the game whether to reward the user, and caches again.
public class TTPRewardedAdsServiceImpl implements TTPRewardedAdLoadCallback, TTPRewardedAdShowCallback,
        TTPRewardedAdRewardListener, TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased {

    private static final String TAG = TTPRewardedAdsServiceImpl.class.getSimpleName();

    private static final String REWARDED_ADS_CONFIG_NAME = "rewardedAds";
    private static final String REWARDED_ADS_ADMOB_KEY = "rewardedAdsAdMobKey";
    /**
     * 30 × 1000 = 30,000 ms, so after a failed load caching is tried again 30 seconds later.
     */
    private static final long REWARDED_ADS_CACHING_DELAY = 30 * 1000;

    private final Activity mActivity;
    private final TTPRewardedVideoAdsManager mManager;
    private final PrivacySettings mPrivacySettings;
    private final List<String> mTestDevices = new ArrayList<>();
    private final List<TTPRVDelegate> mListeners = new ArrayList<>();
    /**
     * At most one retry is pending, because each load failure cancels the previous timer before
     * scheduling a new one.
     */
    private Timer mTimer;
    private boolean mAdmobInitialized;
    /**
     * Starts false, so nothing is cached until the connectivity listener reports connected.
     */
    private boolean mConnected;
    /**
     * True only while an enabled remote config hasn't answered yet; set in the constructor and
     * cleared in onRemoteConfigReady.
     */
    private boolean mWaitForRemote;
    private boolean mNoAdsPurchased;
    /**
     * Set by onUserEarnedReward during a show and passed to the delegates when that ad is
     * dismissed.
     */
    private boolean mRewarded;

    public TTPRewardedAdsServiceImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        Log.d(TAG, "RewardedAds start.");
        mActivity = ((TTPAppInfo) serviceMap.getService(TTPAppInfo.class)).getActivity();
        // A missing rewardedAds file yields an empty object, so optString gives an empty key;
        // remote config can replace it later.
        JSONObject config = ((TTPConfiguration) serviceMap.getService(TTPConfiguration.class)).getConfiguration(REWARDED_ADS_CONFIG_NAME);
        mManager = new TTPRewardedVideoAdsManager(config.optString(REWARDED_ADS_ADMOB_KEY), mActivity);

        // A null globalConfig or a missing testDevices array leaves the list empty; null entries
        // are skipped.
        JSONArray testDevices = globalConfig != null ? globalConfig.optJSONArray("testDevices") : null;
        if (testDevices != null) {
            for (int i = 0; i < testDevices.length(); i++) {
                String deviceId = testDevices.optString(i, null);
                if (deviceId != null) {
                    mTestDevices.add(deviceId);
                }
            }
        }

        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            mListeners.add(new TTPUnityRVDelegate(unityMessenger));
        } else {
            mListeners.add(new TTPNativeRVDelegate(mActivity));
        }

        Billing billing = (Billing) serviceMap.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // The purchase state is read once here; later changes arrive through noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        }

        RemoteConfig remoteConfig = (RemoteConfig) serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            // Caching now waits for the remote answer, which can bring a new key or disable ads;
            // without enabled remote config there is nothing to wait for.
            mWaitForRemote = true;
            remoteConfig.addListener(this, new HashSet<>(Arrays.asList(REWARDED_ADS_ADMOB_KEY, "disableAds")));
        }

        mPrivacySettings = (PrivacySettings) serviceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            mPrivacySettings.registerToTTID(this);
        }
        setConsent();

        ((TTPConnectivityManager) serviceMap.getService(TTPConnectivityManager.class)).addListener(new TTPConnectivityManager.Listener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                Log.d(TAG, "onConnectivityChanged:: connected - " + connected);
                mConnected = connected;
                // Losing the connection only clears the flag so handleCaching skips; isReady
                // doesn't look at this flag.
                handleCaching();
            }
        });

        // Until this listener runs, mAdmobInitialized stays false and blocks caching.
        TTPAdProviders.INSTANCE.initAdmob(mActivity, TTPAdProviders.Source.RewardedVideo, null, new TTPInitAdmobListener() {
            @Override
            public void admobInitialized() {
                Log.d(TAG, "admobInitialized");
                mAdmobInitialized = true;
                handleCaching();
            }
        });
    }

    /**
     * Needs the manager enabled, no no-ads purchase, no ad on screen and a cached ad; connectivity
     * and consent are not checked here.
     */
    public boolean isReady() {
        return mManager.enabled() && !mNoAdsPurchased && !mManager.showing() && mManager.cached();
    }

    public boolean show(String location) {
        Log.d(TAG, "show: " + location);
        if (!isReady()) {
            Log.d(TAG, "show: rewarded ad is not ready");
            return false;
        }
        // Cleared before each show so that a reward earned during an earlier ad can't reach this
        // ad's close.
        mRewarded = false;
        // A null result means the show didn't start: the caller gets false and caching is checked
        // again.
        if (mManager.show(location, mListeners, this) == null) {
            handleCaching();
            return false;
        }
        return true;
    }

    private void setConsent() {
        // Without a PrivacySettings service an empty privacy map is sent.
        HashMap<String, Object> privacyMap = mPrivacySettings != null ? mPrivacySettings.getPrivacyMap() : new HashMap<>();
        TTPAdProviders.INSTANCE.setConsent(TTPAdProviders.Source.RewardedVideo, mActivity, new TTPConsentData(privacyMap), mTestDevices, null);
    }

    private void handleCaching() {
        Log.d(TAG, "handleCaching: admobInitialized=" + mAdmobInitialized + " connected=" + mConnected + " waitForRemote=" + mWaitForRemote
                + " noAdsPurchased=" + mNoAdsPurchased + " enabled=" + mManager.enabled());
        // Unknown consent stops caching before any other check; onConsentUpdate runs handleCaching
        // again once consent changes.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }
        // Every gate must hold: after AdMob init and a connection, but before remote config
        // answers, mWaitForRemote alone stops caching.
        if (mAdmobInitialized && mConnected && !mWaitForRemote && !mNoAdsPurchased && mManager.enabled() && !mManager.keyIsEmpty()) {
            mManager.cacheAdIfNeeded(this, this);
        }
    }

    //region TTPRewardedAdLoadCallback
    @Override
    public void onRequest() {
        Log.d(TAG, "onRequest");
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd, String network) {
        Log.d(TAG, "onAdLoaded: network=" + network);
        for (TTPRVDelegate listener : mListeners) {
            listener.onReady(true);
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError, String network) {
        Log.d(TAG, "onAdFailedToLoad: " + loadAdError);
        for (TTPRVDelegate listener : mListeners) {
            listener.onReady(false);
        }
        // Cancelling first keeps a single pending retry when failures repeat.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The task runs on the Timer's own thread 30 s later and passes through the same gates as
        // any other caching attempt.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleCaching();
            }
        }, REWARDED_ADS_CACHING_DELAY);
    }
    //endregion

    //region TTPRewardedAdShowCallback, TTPRewardedAdRewardListener
    @Override
    public void onAdShowedFullScreenContent(String network, String placement) {
        Log.d(TAG, "onAdShowedFullScreenContent: network=" + network);
        for (TTPRVDelegate listener : mListeners) {
            listener.onShown();
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(String network, String placement, AdError adError) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: network=" + network + " error=" + adError);
        // The manager must stop counting the ad as showing, or isReady would stay false and block
        // the next show.
        mManager.setNotShowing();
        for (TTPRVDelegate listener : mListeners) {
            listener.onShowFailed();
        }
        handleCaching();
    }

    @Override
    public void onAdDismissedFullScreenContent(String network, String placement) {
        Log.d(TAG, "onAdDismissedFullScreenContent: network=" + network + " rewarded=" + mRewarded);
        mManager.setNotShowing();
        for (TTPRVDelegate listener : mListeners) {
            // True only if onUserEarnedReward ran after this show began.
            listener.onClosed(mRewarded);
        }
        handleCaching();
    }

    @Override
    public void onPaidEvent(AdValue adValue, String network) {
        Log.d(TAG, "onPaidEvent: network=" + network);
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem, String rewardedAdMediation) {
        Log.d(TAG, "onUserEarnedReward: " + rewardItem.getAmount() + " " + rewardItem.getType());
        // The reward is only recorded here; delegates hear of it when the ad is dismissed.
        mRewarded = true;
    }
    //endregion

    @Override
    public void onConsentUpdate() {
        // The new privacy map goes to the ad providers before caching is retried, since unknown
        // consent had blocked it.
        setConsent();
        handleCaching();
    }

    @Override
    public void onReceivedTTID(String ttid) {
    }

    @Override
    public void onRemoteConfigReady(JSONObject parameters) {
        Log.d(TAG, "onRemoteConfigReady: " + parameters);
        if (parameters != null) {
            String key = parameters.optString(REWARDED_ADS_ADMOB_KEY);
            if (!TextUtils.isEmpty(key)) {
                mManager.setKey(key);
            }
            // disableAds true disables the manager; false or an absent value enables it again.
            if (parameters.optBoolean("disableAds", false)) {
                Log.v(TAG, "disabling due to remote configuration");
                mManager.disable();
            } else {
                mManager.enable();
            }
        }
        // Cleared even when parameters is null, so a null answer still unblocks caching.
        mWaitForRemote = false;
        handleCaching();
    }

    @Override
    public void noAdsPurchased(boolean purchased) {
        Log.d(TAG, "noAdsPurchased: " + purchased);
        mNoAdsPurchased = purchased;
        // A purchase only blocks caching and isReady; when the purchase is gone, caching is
        // checked again.
        if (!mNoAdsPurchased) {
            handleCaching();
        }
    }
}
