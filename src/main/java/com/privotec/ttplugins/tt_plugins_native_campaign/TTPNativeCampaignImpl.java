/*
 * Chooses native campaign videos for the game and keeps the game's view of them in step with
 * purchases and configuration changes. NativeCampaignVideoMgr holds the videos and reports
 * readiness and new configurations back through its Listener. This class turns those reports into
 * delegate calls: onIsReady, onRequestHide, or onRequestShow when a hide came first.
 * mHideRequested links a hide to the next availability report. The local content is set with true,
 * a remote one later with false.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.ttplugins.tt_plugins_native_campaign.android.TTPAndroidNativeCampaignDelegate;
import com.privotec.ttplugins.tt_plugins_native_campaign.unity.TTPUnityNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.Collections;

import org.json.JSONObject;

// The native campaign service: the game asks it for the video to play at a location and tells it when the video
// was shown, clicked and hidden. The videos come from the nativeCampaign configuration, then the remote one.
public class TTPNativeCampaignImpl implements NativeCampaignVideoMgr.Listener, TTPNoAdsItemPurchased, RemoteConfig.Listener {
    private static final String TAG = TTPNativeCampaignImpl.class.getSimpleName();
    private static final String NATIVE_CAMPAIGN_CONFIG_NAME = "nativeCampaign";
    private static final String NATIVE_CAMPAIGN_CONTENT = "content";

    private final NativeCampaignVideoMgr mVideoMgr;
    private final TTPNativeCampaignDelegate mDelegate;
    /**
     * Once true, getProperties and isReady give nothing and onVideoMgrReady reports nothing.
     */
    private boolean mNoAdsPurchased;
    /**
     * The video on screen, set only when the manager accepts onShown and cleared by onHidden.
     */
    private String mShownVideoId;
    /**
     * True from a hide request until the next tellAvailable, which then sends onRequestShow
     * instead of onIsReady.
     */
    private boolean mHideRequested;

    public TTPNativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters) {
        Log.d(TAG, "NativeCampaign start.");
        Activity activity = ((TTPAppInfo) serviceMap.getService(TTPAppInfo.class)).getActivity();

        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            // The delegate is chosen once: Unity messages when a messenger is registered, the
            // Android delegate otherwise.
            mDelegate = new TTPUnityNativeCampaignDelegate(unityMessenger);
        } else {
            mDelegate = new TTPAndroidNativeCampaignDelegate(activity);
        }

        Billing billing = (Billing) serviceMap.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        }

        // the tracking links carry the advertising id when AppsFlyer attributes the installs
        if (serviceMap.getService(AppsFlyer.class) != null) {
            // Runs on a background thread; Utils.getAdvertisingId stays null until it finishes.
            Utils.fetchAdvertisingId(activity);
        }

        mVideoMgr = new NativeCampaignVideoMgr(serviceMap, this);
        TTPConfiguration configuration = (TTPConfiguration) serviceMap.getService(TTPConfiguration.class);
        // optJSONArray gives null when "content" is missing; the local content is set before the
        // remote listener is added.
        mVideoMgr.setConfig(configuration.getConfiguration(NATIVE_CAMPAIGN_CONFIG_NAME).optJSONArray(NATIVE_CAMPAIGN_CONTENT), true);

        RemoteConfig remoteConfig = (RemoteConfig) serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            // Asks only for the "content" parameter.
            remoteConfig.addListener(this, Collections.singleton(NATIVE_CAMPAIGN_CONTENT));
        }
    }

    // The properties (videoId, path, localFile) of the video to play at location, or null when there is none.
    public String getProperties(String location) {
        if (mNoAdsPurchased) {
            Log.d(TAG, "getProperties: disabled due to noAds purchase");
            return null;
        }
        String videoId = mVideoMgr.chooseVideoId();
        if (videoId == null) {
            Log.d(TAG, "getProperties: no video available");
            return null;
        }
        JSONObject properties = mVideoMgr.getProperties(location, videoId);
        Log.d(TAG, "getProperties: " + properties);
        // The manager may have no properties for this location and video, which also gives null.
        return properties != null ? properties.toString() : null;
    }

    public boolean isReady() {
        return !mNoAdsPurchased && mVideoMgr.chooseVideoId() != null;
    }

    public void onShown(String videoId) {
        Log.d(TAG, "onShown: " + videoId);
        if (mVideoMgr.onShown(videoId)) {
            // Only a video the manager accepts becomes mShownVideoId, so onNewConfigSet asks to
            // hide only such a video.
            mShownVideoId = videoId;
        }
    }

    public void onClicked(String videoId) {
        Log.d(TAG, "onClicked: " + videoId);
        mVideoMgr.onClicked(videoId);
    }

    public void onHidden(String videoId) {
        Log.d(TAG, "onHidden: " + videoId);
        mVideoMgr.onHidden(videoId);
        // Cleared whatever id is passed, even one that differs from mShownVideoId.
        mShownVideoId = null;
        // a new configuration waited for this video to end: show its video
        if (mHideRequested && isReady()) {
            // Called only after a requested hide, so tellAvailable sends onRequestShow and clears
            // the flag.
            tellAvailable();
        }
    }

    //region NativeCampaignVideoMgr.Listener
    @Override
    public void onVideoMgrReady(boolean isReady) {
        Log.d(TAG, "onVideoMgrReady: " + isReady);
        if (mNoAdsPurchased) {
            // After a purchase nothing is reported; noAdsPurchased has already asked for a hide.
            return;
        }
        if (isReady) {
            tellAvailable();
        } else {
            // The manager has nothing to play, so the game is asked to hide what it shows.
            requestHide();
        }
    }

    @Override
    public void onNewConfigSet() {
        Log.d(TAG, "onNewConfigSet: shown video " + mShownVideoId);
        // With nothing on screen no hide is needed; the manager's next ready report tells the
        // game.
        if (mShownVideoId != null) {
            requestHide();
        }
    }
    //endregion

    private void tellAvailable() {
        // For example, a new configuration asks to hide, the video is hidden, then the manager is
        // ready: the game gets onRequestShow once, and onIsReady after that.
        if (mHideRequested) {
            mHideRequested = false;
            mDelegate.onRequestShow();
        } else {
            mDelegate.onIsReady();
        }
    }

    private void requestHide() {
        mHideRequested = true;
        mDelegate.onRequestHide();
    }

    @Override
    public void noAdsPurchased(boolean purchased) {
        Log.d(TAG, "noAdsPurchased: " + purchased);
        mNoAdsPurchased = purchased;
        if (purchased) {
            // A purchase hides at once; a reversal tells the game only when a video is available.
            requestHide();
        } else if (isReady()) {
            tellAvailable();
        }
    }

    @Override
    public void onRemoteConfigReady(JSONObject parameters) {
        Log.d(TAG, "onRemoteConfigReady: " + parameters);
        if (parameters != null) {
            // A null answer keeps the local content; an answer without "content" passes null with
            // false.
            mVideoMgr.setConfig(parameters.optJSONArray(NATIVE_CAMPAIGN_CONTENT), false);
        }
    }
}
