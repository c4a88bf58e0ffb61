// Not part of Google Mobile Ads: the Google Mobile Ads stand-ins' shared part that plays the ad network (the ads SDK is not served here): it loads and shows full-screen ads, posting every callback to the main looper.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.function.Function;

public final class StandInAdNetwork {
    public static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    /** What each shown ad earns: $0.01 (10,000 micros), precision ESTIMATED (1). */
    public static final long PAID_VALUE_MICROS = 10_000L;

    private StandInAdNetwork() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** An empty ad unit id fails with a LoadAdError; any other loads an AdMob ad. */
    public static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, Function<ResponseInfo, AdT> newAd) {
        final long start = System.currentTimeMillis();
        post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID.", "com.google.android.gms.ads", null));
                return;
            }
            AdapterResponseInfo adapter = new AdapterResponseInfo(ADMOB_ADAPTER, System.currentTimeMillis() - start,
                    "AdMob Network", String.valueOf(Math.abs((long) adUnitId.hashCode())));
            callback.onAdLoaded(newAd.apply(new ResponseInfo(ADMOB_ADAPTER, adapter,
                    Collections.singletonList(adapter), new Bundle())));
        });
    }

    /** The ad shows, makes an impression, is paid for, rewards (when reward is not null) and is closed at once. */
    public static void show(FullScreenContentCallback callback, OnPaidEventListener paidListener, Runnable reward) {
        // Unlike the SDK, which fails a second show of the same ad, this replays every callback
        // each time.
        if (callback != null) {
            post(callback::onAdShowedFullScreenContent);
            post(callback::onAdImpression);
        }
        if (paidListener != null) {
            post(() -> paidListener.onPaidEvent(new AdValue(1, "USD", PAID_VALUE_MICROS)));
        }
        if (reward != null) {
            post(reward);
        }
        if (callback != null) {
            post(callback::onAdDismissedFullScreenContent);
        }
    }
}
