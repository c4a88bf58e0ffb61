// Stand-in for Chartboost's Interstitial (the ads SDK is not served here): caches once Chartboost has started; shown, it reports shown, impression and dismissed.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import java.util.UUID;

/**
 * A stub with no ad behind it: cache gives a random id at once, and show displays nothing before
 * reporting shown, impression and dismissal; the mediation argument is ignored, unlike the
 * Chartboost SDK.
 */
public class Interstitial {
    private final String mLocation;
    private final InterstitialCallback mCallback;
    private volatile String mCachedAdId;

    public Interstitial(String location, InterstitialCallback callback, Object mediation) {
        mLocation = location;
        mCallback = callback;
    }

    public String getLocation() {
        return mLocation;
    }

    public boolean isCached() {
        return mCachedAdId != null;
    }

    public void cache() {
        post(() -> {
            if (!Chartboost.isSdkStarted()) {
                mCallback.onAdLoaded(new CacheEvent(null, this), new CacheError(CacheError.Code.SESSION_NOT_STARTED));
                return;
            }
            mCachedAdId = UUID.randomUUID().toString();
            mCallback.onAdLoaded(new CacheEvent(mCachedAdId, this), null);
        });
    }

    public void show() {
        final String adId = mCachedAdId;
        mCachedAdId = null;
        post(() -> mCallback.onAdRequestedToShow(new ShowEvent(adId, this)));
        if (adId == null) {
            post(() -> mCallback.onAdShown(new ShowEvent(null, this), new ShowError(ShowError.Code.NO_CACHED_AD)));
            return;
        }
        post(() -> mCallback.onAdShown(new ShowEvent(adId, this), null));
        post(() -> mCallback.onImpressionRecorded(new ImpressionEvent(adId, this)));
        post(() -> mCallback.onAdDismiss(new DismissEvent(adId, this)));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
