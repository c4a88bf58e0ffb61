// Stand-in for Google Mobile Ads' InterstitialAd (the ads SDK is not served here): loads for a non-empty ad unit id; shown, it reports shown, impression, paid, closed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdNetwork;

/**
 * Unlike the Google Mobile Ads SDK, load ignores the context and ad request here, and show ignores
 * the activity and displays no ad.
 */
public final class InterstitialAd {
    private final ResponseInfo mResponseInfo;
    private FullScreenContentCallback mFullScreenContentCallback;
    private OnPaidEventListener mOnPaidEventListener;

    private InterstitialAd(ResponseInfo responseInfo) {
        mResponseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        StandInAdNetwork.load(adUnitId, loadCallback, InterstitialAd::new);
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        mFullScreenContentCallback = fullScreenContentCallback;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        mOnPaidEventListener = onPaidEventListener;
    }

    public void show(Activity activity) {
        StandInAdNetwork.show(mFullScreenContentCallback, mOnPaidEventListener, null);
    }
}
