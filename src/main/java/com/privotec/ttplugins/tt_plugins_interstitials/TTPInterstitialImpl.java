/*
 * Caches interstitial ads through TTPInterstitialAdsManager and shows them on request. Separate
 * signals gate caching: AdMob initialization, connectivity, the remote configuration, the no-ads
 * purchase and the user's consent. Each callback updates its flag and calls handleCaching, which
 * asks for an ad only when every gate is open. Load and show results come back through the two
 * callback interfaces and go out to the single listener, a Unity or a native delegate. A failed
 * load retries after 30 s; a dismissed or failed show tries to cache again at once.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.adproviders.TTPConsentData;
import com.privotec.ttplugins.adproviders.TTPForwardConsentListener;
import com.privotec.ttplugins.adproviders.TTPInitAdmobListener;
import com.privotec.ttplugins.tt_plugins_interstitials.android.TTPNativeInterstitialDelegate;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.unity.TTPUnityInterstitialDelegate;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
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
import org.json.JSONException;
import org.json.JSONObject;

// The interstitial ads service; the game finds it in the ServiceMap under this class.
public class TTPInterstitialImpl implements TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased,
        TTPForwardConsentListener, TTPInterstitialAdLoadCallback, TTPInterstitialAdShowCallback {
    private static final String TAG = TTPInterstitialImpl.class.getSimpleName();

    private static final String INTERSTITIALS_CONFIG_NAME = "interstitials";
    private static final String INTERSTITIALS_ADMOB_KEY = "interstitialAdMobKey";
    /**
     * Wait in milliseconds before retrying after a failed load.
     */
    private static final long INTERSTITIALS_CACHING_DELAY = 30 * 1000;

    private final Activity mActivity;
    private final TTPInterstitialAdsManager mManager;
    private final List<TTPInterstitialDelegate> mListeners = new ArrayList<>();
    private final List<String> mTestDevices = new ArrayList<>();
    private final PrivacySettings mPrivacySettings;
    private final Analytics mAnalytics;
    /**
     * Set by the AdMob init callback; until then handleCaching requests nothing.
     */
    private boolean mAdmobInitialized;
    /**
     * Starts false, so nothing is cached until the connectivity listener reports a connection.
     */
    private boolean mConnected;
    /**
     * True while an enabled remote configuration has not answered yet; onRemoteConfigReady clears
     * it.
     */
    private boolean mWaitForRemote;
    private boolean mNoAdsPurchased;
    /**
     * Retry timer from the last failed load; it is cancelled and replaced on each failure.
     */
    private Timer mTimer;

    public TTPInterstitialImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        Log.d(TAG, "Interstitials start.");
        // TTPAppInfo and TTPConfiguration are used without null checks, so the service map must
        // hold both; the other services are optional.
        mActivity = ((TTPAppInfo) serviceMap.getService(TTPAppInfo.class)).getActivity();
        JSONObject config = ((TTPConfiguration) serviceMap.getService(TTPConfiguration.class)).getConfiguration(INTERSTITIALS_CONFIG_NAME);
        // optString gives "" when the key is missing; the remote configuration may set a key
        // later.
        mManager = new TTPInterstitialAdsManager(config.optString(INTERSTITIALS_ADMOB_KEY), mActivity);

        // The test device ids from the global configuration go to the ad providers together with
        // the consent.
        JSONArray testDevices = globalConfig != null ? globalConfig.optJSONArray("testDevices") : null;
        for (int i = 0; testDevices != null && i < testDevices.length(); i++) {
            mTestDevices.add(testDevices.optString(i));
        }

        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) serviceMap.getService(TTPUnityMessenger.class);
        // One listener is added: Unity messages when a messenger is registered, local broadcasts
        // otherwise.
        if (unityMessenger != null) {
            mListeners.add(new TTPUnityInterstitialDelegate(unityMessenger));
        } else {
            mListeners.add(new TTPNativeInterstitialDelegate(mActivity));
        }

        mAnalytics = (Analytics) serviceMap.getService(Analytics.class);

        Billing billing = (Billing) serviceMap.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // The state is read after registering, so a change between the two calls still reaches
            // noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        }

        RemoteConfig remoteConfig = (RemoteConfig) serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true;
            // Asks only for the key and "disableAds", the two parameters onRemoteConfigReady
            // reads.
            remoteConfig.addListener(this, new HashSet<>(Arrays.asList(INTERSTITIALS_ADMOB_KEY, "disableAds")));
        }

        mPrivacySettings = (PrivacySettings) serviceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            mPrivacySettings.registerToTTID(this);
        }
        // Consent reaches the providers before AdMob initialization is requested below.
        setConsent();

        // this serves as the TTPForwardConsentListener; the init callback opens the AdMob gate and
        // tries caching.
        TTPAdProviders.INSTANCE.initAdmob(mActivity, TTPAdProviders.Source.Interstitial, this, new TTPInitAdmobListener() {
            @Override
            public void admobInitialized() {
                mAdmobInitialized = true;
                handleCaching();
            }
        });

        ((TTPConnectivityManager) serviceMap.getService(TTPConnectivityManager.class)).addListener(new TTPConnectivityManager.Listener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                // Every change, a loss included, rechecks caching; after a loss the gate simply
                // stays closed.
                Log.d(TAG, "onConnectivityChanged:: connected - " + connected);
                mConnected = connected;
                handleCaching();
            }
        });
    }

    //region for the game
    public boolean show(String location) {
        Log.d(TAG, "show: " + location);
        if (!isReady()) {
            Log.d(TAG, "show: not ready");
            return false;
        }
        // A non-null result means the manager started a show; the listeners hear of it later
        // through the show callbacks.
        return mManager.show(location, mListeners) != null;
    }

    public boolean isReady() {
        // mNoAdsPurchased is checked first, so after a purchase the manager is not consulted.
        return !mNoAdsPurchased && mManager.enabled() && !mManager.showing() &&
                mManager.cached() && mManager.canShowWithoutInternetConnection();
    }
    //endregion

    private void setConsent() {
        // Without PrivacySettings an empty map is passed, so TTPConsentData is built from no
        // entries.
        HashMap<String, Object> privacyMap = mPrivacySettings != null ? mPrivacySettings.getPrivacyMap() : new HashMap<>();
        TTPAdProviders.INSTANCE.setConsent(TTPAdProviders.Source.Interstitial, mActivity,
                new TTPConsentData(privacyMap), mTestDevices, this);
    }

    /**
     * synchronized because the AdMob, connectivity, remote config, billing and show callbacks all
     * call this, and the retry timer calls it on its own thread.
     */
    private synchronized void handleCaching() {
        Log.d(TAG, "handleCaching: admobInitialized=" + mAdmobInitialized + " connected=" + mConnected +
                " waitForRemote=" + mWaitForRemote + " enabled=" + mManager.enabled() + " noAdsPurchased=" + mNoAdsPurchased);
        // While consent is UNKNOWN nothing is cached; onConsentUpdate calls handleCaching again
        // once consent changes.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }
        // Every gate must be open; for example, connected and initialized but mWaitForRemote still
        // true means no request until the remote configuration answers.
        if (mAdmobInitialized && mConnected && !mWaitForRemote && mManager.enabled() && !mNoAdsPurchased && !mManager.showing()) {
            // this is passed as both the load callback and the show callback.
            mManager.cacheAdIfNeeded(this, this);
        }
    }

    //region TTPForwardConsentListener: tell analytics what consent each network was given
    @Override
    public void forwardConsentMode(String provider, boolean gotConsent, boolean isUA, boolean isInEU) {
        if (mAnalytics == null) {
            return;
        }
        try {
            // One event per network: provider "x", in the EU, not under age, with consent gives
            // {"adNetwork":"x","isConsentRequired":true,"isUnderAge":false,"requestPersonalizedAds":true}.
            JSONObject args = new JSONObject();
            args.put("adNetwork", provider);
            args.put("isConsentRequired", isInEU);
            args.put("isUnderAge", isUA);
            args.put("requestPersonalizedAds", gotConsent);
            mAnalytics.logEvent(1L, "forwardConsentMode", args, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region TTPInterstitialAdLoadCallback
    @Override
    public void onRequest() {
        Log.d(TAG, "onRequest");
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd, String network) {
        Log.d(TAG, "onAdLoaded: network=" + network);
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError, String network) {
        Log.d(TAG, "onAdFailedToLoad: " + loadAdError);
        for (TTPInterstitialDelegate listener : mListeners) {
            // The Unity delegate turns a null message into ""; the native one drops the message.
            listener.onFailedLoading(loadAdError.getMessage());
        }
        // Uses the same lock as handleCaching, so cancelling and replacing mTimer cannot
        // interleave with a retry.
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            // A cancelled Timer cannot be reused, so each failure creates a new one; its task runs
            // handleCaching on the Timer's thread after 30 s.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handleCaching();
                }
            }, INTERSTITIALS_CACHING_DELAY);
        }
    }
    //endregion

    //region TTPInterstitialAdShowCallback
    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: " + adError);
        // The showing flag is cleared first because handleCaching skips caching while the manager
        // is showing.
        mManager.setNotShowing();
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onShowFailed(adError.getMessage());
        }
        handleCaching();
    }

    @Override
    public void onAdShowedFullScreenContent(String network) {
        Log.d(TAG, "onAdShowedFullScreenContent: network=" + network);
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onShown();
        }
    }

    @Override
    public void onAdDismissedFullScreenContent(String network) {
        Log.d(TAG, "onAdDismissedFullScreenContent: network=" + network);
        // As on a failed show, the flag is cleared before handleCaching so the next ad can load.
        mManager.setNotShowing();
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onClosed();
        }
        handleCaching();
    }

    @Override
    public void onAdImpression(String network) {
        Log.d(TAG, "onAdImpression: network=" + network);
    }

    @Override
    public void onAdClicked(String network) {
        Log.d(TAG, "onAdClicked: network=" + network);
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onClicked();
        }
    }

    @Override
    public void onPaidEvent(AdValue adValue, String network) {
        Log.d(TAG, "onPaidEvent: network=" + network);
    }
    //endregion

    //region TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased
    @Override
    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate");
        // The providers get the new consent before caching, so the next request uses it.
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
            String key = parameters.optString(INTERSTITIALS_ADMOB_KEY);
            // A missing or empty key keeps the current one.
            if (!TextUtils.isEmpty(key)) {
                mManager.setKey(key);
            }
            // A missing "disableAds" counts as false, so each answer sets the enabled state one
            // way or the other.
            if (parameters.optBoolean("disableAds", false)) {
                Log.v(TAG, "disabling due to remote configuration");
                mManager.disable();
            } else {
                mManager.enable();
            }
        }
        // Cleared even for a null answer, so caching can still start with the local settings.
        mWaitForRemote = false;
        handleCaching();
    }

    @Override
    public void noAdsPurchased(boolean purchased) {
        Log.d(TAG, "noAdsPurchased: " + purchased);
        // true makes isReady false at once and stops further caching; false lets handleCaching
        // request an ad again.
        mNoAdsPurchased = purchased;
        handleCaching();
    }
    //endregion
}
