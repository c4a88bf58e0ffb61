/*
 * Wraps the Chartboost SDK to cache and show one cross-promotion interstitial inside the plugin
 * service framework. The constructor pulls its collaborators from the service map and reads
 * credentials from local configuration. It registers lifecycle, remote-config, privacy, billing
 * and connectivity listeners and builds the delegate list. Chartboost starts right away, or after
 * remote config arrives when that service is enabled; its start callback marks the SDK
 * initialized, and handleCaching then decides whether to request an ad. mStatus moves NotCached →
 * Caching → Cached → Showing, and dismissal, load failure or show error return it to NotCached. Ad
 * events are passed to every delegate and logged to analytics.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.events.StartError;
import com.privotec.ttplugins.tt_plugins_crosspromotion.android.TTPNativeCrossPromotionDelegate;
import com.privotec.ttplugins.tt_plugins_crosspromotion.unity.TTPUnityCrossPromotionDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPCrossPromotionImpl implements CrossPromotion, TTIDProvider.Listener, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener {

    private static final String TAG = TTPCrossPromotionImpl.class.getSimpleName();

    /**
     * Placement name passed to the Interstitial created in createInterstitial; all caching and
     * showing go through that one placement.
     */
    private static final String CROSS_PROMOTION_CHARTBOOST_LOCATION = "sessionStart";
    private static final String CROSS_PROMOTION_CONFIG_NAME = "crossPromotion";

    /**
     * Keys read both from the local "crossPromotion" configuration block and from remote config,
     * so a remote value can replace a local one.
     */
    static final String CROSS_PROMOTION_CHARTBOOST_APP_ID = "chartboostId";
    static final String CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE = "chartboostSignature";


    /**
     * Delay before retrying after a failed cache: 30 * 1000 ms = 30 seconds.
     */
    private static final long CROSS_PROMOTION_CACHING_DELAY = 30 * 1000;
    private static final String[] mRemoteParameters = {CROSS_PROMOTION_CHARTBOOST_APP_ID, CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, "disableAds"};
    /**
     * Set of remote keys this service subscribes to in the constructor; onRemoteConfigReady reads
     * the same three keys.
     */
    private static final Set<String> mRemoteParametersSet = new HashSet<String>(Arrays.asList(mRemoteParameters));

    /**
     * Set once, by the start callback through initChartboostLifecycle; until then handleCaching
     * does nothing.
     */
    private boolean isChartboostInitialized = false;

    /**
     * Most reads and writes are wrapped in synchronized(this) because the retry TimerTask calls
     * handleCaching from the Timer's own thread.
     */
    private CrossPromotionStatus mStatus;
    private Activity mActivity;
    private Interstitial mChartboostInterstitial;

    private TTPAppInfo mAppInfo;
    private PrivacySettings mPrivacySettings;
    private Analytics mAnalytics;
    private boolean mNoAdsPurchased;
    private String mLocation;
    private PopupMgr mPopupMgr;
    private PopupNotifier mPopupNotifier;

    private List<TTPCrossPromotionDelegate> mListeners;
    private Timer mTimer;
    private TTPSessionMgr mSessionMgr;
    private boolean mApplicationInBG;
    private boolean mConnected;
    /**
     * One-shot click flag: processClick clears it and onAdShown sets it again, so repeated clicks
     * on one impression are reported once.
     */
    private boolean mProcessClick;

    String chartboostAppId;
    String chartboostAppSignature;
    /**
     * True while remote config is pending; handleCaching refuses to cache until
     * onRemoteConfigReady clears it.
     */
    boolean mWaitForRemote;
    boolean mEnabled;

    /**
     * Leaves every field at its Java default, including a null listener list, so none of the
     * service wiring in the other constructor happens.
     */
    public TTPCrossPromotionImpl(){

    }
    public TTPCrossPromotionImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters) {


        Log.d(TAG, "CrossPromotion start.");
        mEnabled = true;

        mPopupNotifier = (PopupNotifier) serviceMap.getService(PopupNotifier.class);
        mSessionMgr = (TTPSessionMgr) serviceMap.getService(TTPSessionMgr.class);

        mAppInfo = ((TTPAppInfo) serviceMap.getService(TTPAppInfo.class));
        mActivity = mAppInfo.getActivity();

        TTPConfiguration configurationService = (TTPConfiguration) serviceMap.getService(TTPConfiguration.class);
        JSONObject config = configurationService.getConfiguration(CROSS_PROMOTION_CONFIG_NAME);
        // optString with a null fallback leaves the credential null when the key is absent, and
        // initChartboost treats that as not configured.
        chartboostAppId = config.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
        chartboostAppSignature = config.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);
        mStatus = CrossPromotionStatus.NotCached;

        // The interstitial object is created even when credentials are missing; cacheAd checks the
        // credentials again before calling cache().
        createInterstitial();

        TTPAppLifeCycleMgr lifeCycleMgr = (TTPAppLifeCycleMgr) serviceMap.getService(TTPAppLifeCycleMgr.class);

        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                super.onResume(state);
                Log.d(TAG, "onResume: isChartboostInitialized=" + isChartboostInitialized);
                mApplicationInBG = false;
                // Resuming only retries caching after the SDK has started; before that, the start
                // callback is the first thing that calls handleCaching.
                if (isChartboostInitialized) {
                    handleCaching();
                }
            }

            @Override
            public void onPaused() {
                super.onPaused();
                // Marking background here makes handleCaching and the load-failure retry skip, and
                // cancelling the timer drops any pending 30-second retry.
                mApplicationInBG = true;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                Log.d(TAG, "onStart");
            }

            @Override
            public void onStop() {
                super.onStop();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
            }

            @Override
            public boolean onBackPressed() {
                // Returns false once Chartboost has started; before that, the base listener's
                // answer is used.
                if (isChartboostInitialized)
                    return false;
                else
                    return super.onBackPressed();
            }
        });

        mAnalytics = (Analytics) serviceMap.getService(Analytics.class);

        mPrivacySettings = (PrivacySettings) serviceMap.getService(PrivacySettings.class);

        RemoteConfig rmtCfg = (RemoteConfig) serviceMap.getService(RemoteConfig.class);

        // With remote config enabled, Chartboost start waits for onRemoteConfigReady, so remote
        // credentials or "disableAds" can take effect first.
        if (rmtCfg != null && rmtCfg.isEnabled()) {
            mWaitForRemote = true;
            rmtCfg.addListener(this, mRemoteParametersSet);
        }

        if (!mWaitForRemote)
            initChartboost();

        if(mPrivacySettings!= null)
            mPrivacySettings.registerToTTID(this);

        Billing billing = (Billing) serviceMap.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // Reads the current purchase state once here; later changes arrive through
            // noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        } else {
            mNoAdsPurchased = false;
        }

        mPopupMgr = (PopupMgr) serviceMap.getService(PopupMgr.class);
        mListeners = new ArrayList<>();

        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) serviceMap.getService(TTPUnityMessenger.class);

        // The first delegate is either the Unity bridge or the native one, never both; it is
        // notified before the internal delegate added below.
        if (unityMessenger != null)
            mListeners.add(new TTPUnityCrossPromotionDelegate(unityMessenger));
        else {
            mListeners.add(new TTPNativeCrossPromotionDelegate(mActivity));
        }

        // Internal delegate that keeps the popup manager and popup notifier in step with the ad:
        // pause on show, resume on close, report failures.
        mListeners.add(new TTPCrossPromotionDelegate() {
            @Override
            public void onLoaded() {

            }

            @Override
            public void onShown() {

                if (mPopupMgr != null) {
                    // Reports the show together with the location last passed to show().
                    mPopupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL, mLocation, "admob-unknown");
                }
                if (mPopupNotifier != null) {
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, TTPCrossPromotionImpl.this.getClass().getSimpleName());
                }
            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onClosed() {
                if (mPopupMgr != null) {
                    mPopupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL);
                }
                if (mPopupNotifier != null) {
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, TTPCrossPromotionImpl.this.getClass().getSimpleName());
                }
            }

            @Override
            public void onShowFailed(String error) {
                if (mPopupMgr != null) {
                    mPopupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL);
                }
            }

            @Override
            public void onFailedLoading(String error) {

            }
        });

        mApplicationInBG = false;
        mProcessClick = true;
        TTPConnectivityManager connectivity = (TTPConnectivityManager)serviceMap.getService(TTPConnectivityManager.class);
        // mConnected starts false and is only set here, so no ad is requested until this listener
        // reports a connection.
        connectivity.addListener(new TTPConnectivityManager.Listener(){

            @Override
            public void onConnectivityChanged(boolean connected) {
                mConnected = connected;
                Log.d(TAG, "onConnectivityChanged:: connected - "+connected);
                handleCaching();
            }
        });
    }


    protected void initChartboost() {
        Log.d(TAG, "initChartboost: appId=" +  chartboostAppId+" appSignatureSet="+ !TextUtils.isEmpty(chartboostAppSignature));
        // Both the id and the signature must be non-empty; otherwise the SDK is never started and
        // isChartboostInitialized stays false.
        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)){
            Log.d(TAG, "initChartboost: not initialized: key is empty");
            return;
        }

        // Consent is forwarded before the SDK starts; setConsent skips forwarding while consent is
        // still UNKNOWN.
        setConsent();

        Chartboost.startWithAppId(mActivity, chartboostAppId, chartboostAppSignature, new StartCallback() {
            @Override
            public void onStartCompleted(StartError startError) {
                Log.v(TAG, "onStartCompleted:: " + startError);
                // The guard makes the lifecycle setup run once even if the callback fires again;
                // it runs whether or not startError is null.
                if(!isChartboostInitialized){
                    initChartboostLifecycle();
                }
            }
        });

        Chartboost.setLoggingLevel(LoggingLevel.ALL);
    }

    private void setConsent() {
        Log.d(TAG, "setConsent: ");
        // While consent is UNKNOWN nothing is forwarded; onConsentUpdate calls this method again
        // once consent changes.
        if(mPrivacySettings!= null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "setConsent - no consent yet.");
            return;
        }
        boolean consent;
        boolean isUaConsent;
        isUaConsent = mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UA;
        // Worked cases: NE gives consent=true, consentSet=false; PA gives consent=true,
        // consentSet=true; UA gives consent=false, isUaConsent=true, consentSet=true. Without
        // privacy settings, consent=true, consentSet=false and version null.
        consent = mPrivacySettings == null || (mPrivacySettings.getConsent() == ConsentType.NE ||
                                               mPrivacySettings.getConsent() == ConsentType.PA);

        String version = mPrivacySettings != null ? mPrivacySettings.getVersion() : null;
        boolean consentSet = mPrivacySettings!=null && mPrivacySettings.getConsent() != ConsentType.NE;
        boolean ccpaJurisdiction = mPrivacySettings != null && mPrivacySettings.isCcpaJurisdiction();
        TTPForwardConsentCrossPromotion.sharedInstance().setConsent(mAppInfo.getActivity(), consent, isUaConsent, version, consentSet, ccpaJurisdiction, mAnalytics);
    }


    private void initChartboostLifecycle() {
        Log.d(TAG, "initChartboostLifecycle: ");

        // Setting the flag before handleCaching is needed, since handleCaching returns at once
        // while the flag is false.
        isChartboostInitialized = true;
        handleCaching();
    }


    private void createInterstitial() {
        mChartboostInterstitial = new Interstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION, new InterstitialCallback() {
            @Override
            public void onAdDismiss(DismissEvent dismissEvent) {
                Log.d(TAG, "onAdDismiss: ");
                // The callbacks write mStatus under the same lock that handleCaching, show and the
                // other callbacks use around it.
                synchronized (TTPCrossPromotionImpl.this) {
                    mStatus = CrossPromotionStatus.NotCached;
                }
                sendUiInteractionEvent("Location Manager Pop Ups - Close");
                for (TTPCrossPromotionDelegate listener : mListeners)
                    listener.onClosed();

                // Waits 1000 ms, then tries to cache the next ad. The Handler is bound to the
                // looper of the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleCaching();
                    }
                }, 1000);
            }

            @Override
            public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                // Success is judged by the ad reporting itself cached, not by cacheError being
                // null.
                if (cacheEvent.getAd().isCached()) {
                    Log.d(TAG, "onAdLoaded: failed: " + cacheEvent.getAdID());
                    synchronized (TTPCrossPromotionImpl.this) {
                        mStatus = CrossPromotionStatus.Cached;
                    }

                    // A cached ad is still kept when no-ads was purchased, but delegates are not
                    // told it loaded and isReady stays false.
                    if (!mNoAdsPurchased) {
                        logAnalytics("Cross Promotion Ad Is Ready");
                        for (TTPCrossPromotionDelegate listener : mListeners)
                            listener.onLoaded();
                    }
                } else {
                    Log.d(TAG, "onAdLoaded: failed: " + cacheError);
                    synchronized (TTPCrossPromotionImpl.this) {
                        mStatus = CrossPromotionStatus.NotCached;
                    }

                    for (TTPCrossPromotionDelegate listener : mListeners)
                        listener.onFailedLoading(cacheError != null ? cacheError.toString() : "null");

                    // Retries only in the foreground and only when no retry is already pending;
                    // onPaused cancels a pending one.
                    if (!mApplicationInBG) {
                        if (mTimer == null) {
                            mTimer = new Timer();
                            final Timer timer = mTimer;
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    // Clears the field only if it still holds this timer, so a
                                    // newer timer created after a pause/resume is not lost.
                                    if (mTimer == timer)
                                        mTimer = null;
                                    handleCaching();
                                }
                            }, CROSS_PROMOTION_CACHING_DELAY);
                        }
                    }
                }

            }

            @Override
            public void onAdRequestedToShow(ShowEvent showEvent) {
                Log.v(TAG, "onAdRequestedToShow:: " + showEvent);
            }

            @Override
            public void onAdShown(ShowEvent showEvent, ShowError showError) {
                Log.d(TAG, "onAdShown: ");
                // A show error resets status and notifies delegates, then handleCaching requests a
                // fresh ad right away.
                if (showError != null) {
                    Log.e(TAG, "onAdShown: failed: " + showError);
                    synchronized (TTPCrossPromotionImpl.this) {
                        mStatus = CrossPromotionStatus.NotCached;
                    }
                    for (TTPCrossPromotionDelegate listener : mListeners)
                        listener.onShowFailed(showError.toString());
                    handleCaching();
                    return;
                }

                // Re-arms click reporting for this new impression.
                mProcessClick = true;

                sendUiInteractionEvent("Location Manager Pop Ups - Impression");

                sendAdShowEvent();

                for (TTPCrossPromotionDelegate listener : mListeners)
                    listener.onShown();
            }

            @Override
            public void onImpressionRecorded(ImpressionEvent impressionEvent) {

            }

            @Override
            public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                Log.d(TAG, "onAdClicked: ");
                processClick();
            }
        }, null);
    }

    private void cacheAd() {
        Log.d(TAG, "cacheAd: ");
        // Status is set before the credential check, so an early return here leaves it at Caching.
        mStatus = CrossPromotionStatus.Caching;

        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)) {
            Log.d(TAG, "cacheAd: Missing chartboost appId or signature - ad will not load");
            return;

        }

        if (!mChartboostInterstitial.isCached()) {
            Log.d(TAG, "cacheAd: caching...");
            mChartboostInterstitial.cache();
            logAnalytics("Cross Promotion Ad Request");
        } else {
            Log.d(TAG, "cacheAd: chartboost already has cached");
            mStatus = CrossPromotionStatus.Cached;
        }
    }


    @Override
    public boolean show(final String location) {

        Log.d(TAG, "show: "+location);
        TTPBreadCrumbs.writeBreadCrumb("TTPCrossPromotionImpl::show location:" + location);
        mLocation = location;
        // Readiness checks the tracked status; the SDK's own cached flag is checked again below
        // because the two can disagree.
        if (isReady()) {
            if (mPopupMgr != null) {
                mPopupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);
            }

            if (mChartboostInterstitial.isCached()) {
                logAnalytics("Cross Promotion Ad Impression");
                mChartboostInterstitial.show();
            } else {
                Log.e(TAG, "show:: chartboost is not loaded yet");
                // Status goes back to NotCached and handleCaching runs, so a fresh request starts
                // when the other conditions allow.
                for (TTPCrossPromotionDelegate delegate : mListeners)
                    delegate.onShowFailed("isLoaded returned false");
                synchronized (this) {
                    mStatus = CrossPromotionStatus.NotCached;
                }
                handleCaching();
                return false;
            }
            synchronized (this) {
                // Showing blocks both isReady and handleCaching until onAdDismiss or onAdShown
                // with an error resets the status.
                mStatus = CrossPromotionStatus.Showing;
            }

            // Tells delegates the cached ad is consumed, using the failure callback with the
            // reason "ad spent".
            for (TTPCrossPromotionDelegate delegate : mListeners)
                delegate.onFailedLoading("ad spent");

            return true;
        } else {
            Log.d(TAG, "show: chartboost is not ready");
            return false;
        }
    }

    @Override
    public boolean isReady() {
        // All three must hold: the popup manager (if present) allows an interstitial, no-ads is
        // not purchased, and status is Cached.
        return (mPopupMgr == null || mPopupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL)) &&
                !mNoAdsPurchased && (mStatus == CrossPromotionStatus.Cached);
    }

    /**
     * Single gate for every cache request: SDK started, consent known, no-ads not purchased, app
     * in foreground, connected, status NotCached, remote config received and service enabled. Any
     * false condition returns without a request.
     */
    private void handleCaching() {
        Log.d(TAG, "handleCaching: isChartboostInitialized=" + isChartboostInitialized);
        if(!isChartboostInitialized){
            Log.d(TAG, "handleCaching: chartboost not initialized");
            return;
        }
        CrossPromotionStatus status;
        synchronized (this) {
            status = mStatus;
        }

        Log.d(TAG, "handleCaching: status="+status);

        if(mPrivacySettings!= null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }

        if (!mNoAdsPurchased && !mApplicationInBG) {
            if (mConnected) {
                if (status == CrossPromotionStatus.NotCached && !mWaitForRemote && mEnabled) {
                    cacheAd();
                }
            }
        }
    }

    /**
     * Builds the UI-interaction payload and logs it only when analytics exists; a missing location
     * is sent as "NA".
     */
    private void sendUiInteractionEvent(String interaction) {

        JSONObject params = new JSONObject();
        try {
            params.put("UIAction", interaction);
            params.put("UILocation", mLocation != null ? mLocation : "NA");
            params.put("UIName", "chartboost");
            params.put("UIType", "Popup");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAnalytics != null)
            mAnalytics.logEvent(2L, "uiInteraction", params, false, true);
    }

    /**
     * Ad-show payload with zero show counters and the current session number from the session
     * manager.
     */
    private void sendAdShowEvent() {

        JSONObject params = new JSONObject();
        try {
            params.put("adProvider", "Chartboost");
            params.put("adType", "INTERSTITIAL");
            params.put("adStatus", "SHOWN");
            params.put("location", mLocation != null ? mLocation : "NA");
            params.put("rvShown", 0);
            params.put("interShown", 0);
            params.put("bannerShown", 0);
            params.put("incentivizedAd", false);
            params.put("sessionIndex", mSessionMgr.getSessionNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mAnalytics != null)
            mAnalytics.logEvent(6L, "adShow", params, false, true);
    }


    @Override
    public void onConsentUpdate() {
        // Consent is forwarded first so that a caching request started by handleCaching runs under
        // the updated consent.
        setConsent();
        handleCaching();
    }


    private void processClick() {
        // Only the first click after each onAdShown logs analytics and notifies delegates.
        if (mProcessClick) {

            mProcessClick = false;
            logAnalytics("Cross Promotion Ad Click");

            sendUiInteractionEvent("Location Manager Pop Ups - Click");

            for (TTPCrossPromotionDelegate listener : mListeners) {
                listener.onClicked();
            }
        }
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("4.1.0.0.1");
    }


    @Override
    public void noAdsPurchased(boolean purchased) {
        // Purchasing no-ads changes no status; isReady and handleCaching read this flag directly.
        mNoAdsPurchased = purchased;

        if (!mNoAdsPurchased) {
            handleCaching();
        } else {
            Log.v(TAG, "disabling due to noAds purchase");
            for (TTPCrossPromotionDelegate listener : mListeners) {
                listener.onFailedLoading("No Ads purchased - disabling CrossPromotion service");
            }
        }
    }

    /**
     * Only four event names produce a log: "Ad Request" with null params, "Ad Is Ready" with
     * adProvider, "Ad Impression" and "Ad Click" with adProvider and location. Any other name logs
     * nothing.
     */
    private void logAnalytics(String eventName) {
        if (mAnalytics != null) {
            if (eventName != null) {
                try {
                    if (eventName.equals("Cross Promotion Ad Request")) {
                        mAnalytics.logEvent(1L, eventName, null, false, true);
                    }
                    JSONObject params = new JSONObject();
                    params.put("adProvider", "Chartboost");

                    if (eventName.equals("Cross Promotion Ad Is Ready")) {
                        mAnalytics.logEvent(1L, eventName, params, false, true);

                    }
                    if (eventName.equals("Cross Promotion Ad Impression") ||
                            eventName.equals("Cross Promotion Ad Click")) {
                        params.put("location", mLocation != null ? mLocation : "NA");
                        mAnalytics.logEvent(1L, eventName, params, false, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    @Override
    public void onReceivedTTID(String ttid) {

    }

    @Override
    public void onRemoteConfigReady(JSONObject parameters) {
        Log.d(TAG, "onRemoteConfigReady: "+parameters);
        if (parameters != null) {
            // Defaulting to !mEnabled leaves mEnabled unchanged when "disableAds" is absent;
            // "disableAds": true sets it false and false sets it true.
            mEnabled = !parameters.optBoolean("disableAds", !mEnabled);
            String appId = parameters.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
            String appSig = parameters.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);

            // Credentials are replaced only when at least one key is present; a missing partner
            // becomes null, which disables the service just below.
            if (appId != null || appSig != null) {
                chartboostAppId = appId;
                chartboostAppSignature = appSig;

                // An empty id or signature, or the id "disable", turns the service off even if
                // "disableAds" allowed it.
                if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature) || chartboostAppId.equals("disable"))
                    mEnabled = false;
            }
            if (!mEnabled)
                Log.v(TAG, "disabling due to remote configuration");
        }
        Log.v(TAG, "updateConfiguration:: appId=" + chartboostAppId + " appSignatureSet=" + !TextUtils.isEmpty(chartboostAppSignature));

        // Clearing this lets handleCaching proceed; Chartboost is started here only when the
        // service is still enabled.
        mWaitForRemote = false;
        if (mEnabled)
            initChartboost();
    }
}
