/*
 * Manages interstitial loading and showing for one ad unit key through a queue of
 * TTPInterstitialAd objects limited to MAX_QUEUE_SIZE. cacheAdIfNeeded creates an ad when the
 * queue is short, otherwise it takes the head, and starts a load only if that ad is NotCached.
 * show removes the head, shows it if loaded and keeps it as showingInterstitialAd. If the head is
 * not loaded, show notifies every delegate of the failure instead. cached, notCached and
 * canShowWithoutInternetConnection read the head without removing it. mShowing is set by a
 * successful show and cleared only through setNotShowing.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.ResponseInfo;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TTPInterstitialAdsManager {
    private final static String TAG = TTPInterstitialAdsManager.class.getSimpleName();
    /**
     * With a limit of 1, a new ad is created only after show has removed the previous one.
     */
    private static final int MAX_QUEUE_SIZE = 1;

    //region member variables
    private String mKey;
    private boolean mEnabled;
    /**
     * Set by a successful show; callers must clear it with setNotShowing.
     */
    private boolean mShowing;
    List<TTPInterstitialAd> interstitialAdList = Collections.synchronizedList(new ArrayList<TTPInterstitialAd>());
    private final Activity mActivity;
    ConcurrentLinkedQueue<TTPInterstitialAd> mInterstitialAdQueue = new ConcurrentLinkedQueue<>();
    /**
     * The last ad taken from the queue, kept so its response info is still readable after it
     * leaves the queue.
     */
    private TTPInterstitialAd showingInterstitialAd;
    //endregion

    //region constructor
    public TTPInterstitialAdsManager(String key, Activity activity) {
        mKey = key;
        mEnabled = true;
        mShowing = false;
        mActivity = activity;
    }
    //endregion

    //region key and enabled
    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public boolean keyIsEmpty() {
        return mKey == null || mKey.trim().length() == 0;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }

    public boolean cached() {
        TTPInterstitialAd interstitialAd = mInterstitialAdQueue.peek();
        // An empty queue counts as not cached.
        if(interstitialAd == null){
            return false;
        }
        return interstitialAd.cached();
    }

    public boolean notCached() {
        TTPInterstitialAd interstitialAd = mInterstitialAdQueue.peek();
        // An empty queue counts as not cached, so callers see that caching is needed.
        if(interstitialAd == null){
            return true;
        }
        return interstitialAd.notCached();
    }
    //endregion

    //region showing
    public boolean showing() {
        return mShowing;
    }

    public void setNotShowing() {
        mShowing = false;
    }
    //endregion
    
    public ResponseInfo getResponseFromShowingInterstitial(){
        // Requires an earlier show() that found an ad; otherwise this field is null.
        return showingInterstitialAd.getResponseInfo();
    }

    //region show interstitial
    public String show(String location, List<TTPInterstitialDelegate> delegateList) {
        // poll removes the head even when it is not loaded, so a failed show discards that ad and
        // the next cacheAdIfNeeded creates a new one.
        showingInterstitialAd = getInterstitialAdShowFromQueue();
        if(showingInterstitialAd == null){
            Log.d(TAG, "show::nothing to show");
            return null;
        }
        Log.d(TAG, "show::location="+ location);

        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:show:adNetwork=" + showingInterstitialAd.getAdNetwork() + " location=" + location);
        // Example: the head is still Caching and holds no ad, so isLoaded is false, each delegate
        // gets onShowFailed and null is returned.
        if (showingInterstitialAd.isLoaded()) {
            mShowing = true;

            showingInterstitialAd.show();
            // The network name of the shown ad is returned to the caller.
            return showingInterstitialAd.getAdNetwork();
        } else {
            Log.e(TAG, "show:: isLoaded returned false");

            for (TTPInterstitialDelegate delegate : delegateList) {
                delegate.onShowFailed("isLoaded returned false");
            }
            return null;
        }
    }
    //endregion

    public boolean canShowWithoutInternetConnection() {
        TTPInterstitialAd interstitialAd = mInterstitialAdQueue.peek();
        if(interstitialAd == null){
            // With nothing queued there is no network restriction to apply.
            return true;
        }

        // Same network rule as TTPInterstitialAd, checked here on the queue head.
        return ((!interstitialAd.getAdNetwork().equals("admob-adcolony")) && (!interstitialAd.getAdNetwork().equals("admob-ironsource"))) ||
                TTPUtils.isNetworkAvailable(mActivity);
    }

    private TTPInterstitialAd getInterstitialAdShowFromQueue(){
        return mInterstitialAdQueue.poll();
    }

    public void cacheAdIfNeeded(TTPInterstitialAdLoadCallback interstitialAdLoadCallback, TTPInterstitialAdShowCallback interstitialAdShowCallback) {
        Log.d(TAG, "cacheAdIfNeeded::queue="+mInterstitialAdQueue.size());
        TTPInterstitialAd interstitialAdCache;
        if(mInterstitialAdQueue.size() < MAX_QUEUE_SIZE){
            // A new ad takes the current key, so setKey affects only ads created afterwards.
            interstitialAdCache = new TTPInterstitialAd(getKey(), mActivity);
            if(!mInterstitialAdQueue.add(interstitialAdCache)){
                Log.d(TAG, "cacheAdIfNeeded::can't add new ad to the queue");
                return;
            }
        }
        else{
            // At the limit, the existing head is reused instead of creating a new ad.
            interstitialAdCache = mInterstitialAdQueue.peek();
        }

        // Example: an empty queue gets a new NotCached ad and its load starts; a second call
        // during that load finds the head Caching and does nothing.
        if(interstitialAdCache.notCached()) {
            interstitialAdCache.cacheAdIfNeeded(interstitialAdLoadCallback, interstitialAdShowCallback);
        }
    }
}
