/*
 * Keeps a queue of at most one TTPRewardedVideoAd and hands it out for showing. cacheAdIfNeeded
 * adds a new slot built with the current key when the queue has room, otherwise reuses the head,
 * and asks that slot to load if it is not cached. show removes the head, shows it if loaded and
 * keeps it as the showing ad; otherwise it tells each delegate the show failed. The showing flag
 * is set by show and cleared only through setNotShowing.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.ResponseInfo;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdRewardListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TTPRewardedVideoAdsManager {

    private static final String TAG = TTPRewardedVideoAdsManager.class.getSimpleName();
    /**
     * With a limit of 1, a second slot is created only after show has polled the first out of the
     * queue.
     */
    private static final int MAX_QUEUE_SIZE = 1;
    private String mKey;
    private final Activity mActivity;
    private boolean mEnabled;
    private boolean mShowing;
    ConcurrentLinkedQueue<TTPRewardedVideoAd> mRewardedVideoAdQueue = new ConcurrentLinkedQueue<>();
    private TTPRewardedVideoAd showingRewardedVideoAd;

    public TTPRewardedVideoAdsManager(String key, Activity activity) {
        mKey = key;
        mEnabled = true;
        mShowing = false;
        mActivity = activity;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public boolean keyIsEmpty() {
        // Unlike the ad's own check, whitespace-only counts as empty here, and the literal
        // "disable" gets no special treatment.
        return (mKey == null || mKey.trim().length() == 0);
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

    /**
     * These checks read the head without removing it; an empty queue reads as not cached and not
     * loaded.
     */
    public boolean cached() {
        TTPRewardedVideoAd rewardedVideoAd = mRewardedVideoAdQueue.peek();
        if (rewardedVideoAd == null) {
            return false;
        }

        return rewardedVideoAd.cached();
    }

    public boolean notCached() {
        TTPRewardedVideoAd rewardedVideoAd = mRewardedVideoAdQueue.peek();
        if (rewardedVideoAd == null) {
            return true;
        }

        return rewardedVideoAd.notCached();
    }

    public boolean loaded() {
        TTPRewardedVideoAd rewardedVideoAd = mRewardedVideoAdQueue.peek();
        if (rewardedVideoAd == null) {
            return false;
        }

        return rewardedVideoAd.loaded();
    }

    public boolean showing() {
        return mShowing;
    }

    public void setNotShowing() {
        mShowing = false;
    }

    public ResponseInfo getResponseFromShowingRV() {
        // Needs a prior show that found an ad in the queue; until then the field is null.
        return showingRewardedVideoAd.getResponseInfo();
    }

    public String show(String location, List<TTPRVDelegate> delegates, TTPRewardedAdRewardListener listener) {
        // Polling removes the ad even if it turns out not to be loaded, so a failed show also
        // frees the queue for a new slot.
        showingRewardedVideoAd = getRewardedVideoAdShowFromQueue();
        if (showingRewardedVideoAd == null) {
            Log.d(TAG, "show::nothing to show");
            return null;
        }
        Log.d(TAG, "show::location=" + location);
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:show:adNetwork=" + showingRewardedVideoAd.getAdNetwork() + " location=" + location);

        if (showingRewardedVideoAd.loaded()) {
            // The flag is set before the ad is posted to the UI thread, so showing() is true from
            // this point on.
            mShowing = true;
            showingRewardedVideoAd.show(listener);
            return showingRewardedVideoAd.getAdNetwork();
        }

        Log.e(TAG, "show:: isLoaded returned false");
        // Every delegate is told of the failure; the unloaded ad has already left the queue and is
        // not put back.
        for (TTPRVDelegate delegate : delegates) {
            delegate.onShowFailed();
        }
        return null;
    }

    private TTPRewardedVideoAd getRewardedVideoAdShowFromQueue() {

        return mRewardedVideoAdQueue.poll();

    }

    public void cacheAdIfNeeded(TTPRewardedAdLoadCallback rewardedAdLoadCallback, TTPRewardedAdShowCallback rewardedAdShowCallback) {
        Log.d(TAG, "cacheAdIfNeeded::queue=" + mRewardedVideoAdQueue.size());

        TTPRewardedVideoAd rewardedVideoAd;
        if (mRewardedVideoAdQueue.size() < MAX_QUEUE_SIZE) {
            // The new slot copies the manager's key at this moment, so a later setKey affects only
            // slots created afterwards.
            rewardedVideoAd = new TTPRewardedVideoAd(getKey(), mActivity);
            if (!mRewardedVideoAdQueue.add(rewardedVideoAd)) {
                Log.d(TAG, "cacheAdIfNeeded::can't add new ad to the queue");
                return;
            }
        } else {
            rewardedVideoAd = mRewardedVideoAdQueue.peek();
        }
        // If the head is Caching, notCached is true, but the ad's own check then skips because
        // caching() is true.
        if (rewardedVideoAd.notCached()) {
            rewardedVideoAd.cacheAdIfNeeded(rewardedAdLoadCallback, rewardedAdShowCallback);
        }
    }

}
