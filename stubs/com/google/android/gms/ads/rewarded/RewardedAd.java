// Stand-in for Google Mobile Ads' RewardedAd (the ads SDK is not served here): loads for a non-empty ad unit id; shown, it reports shown, impression, paid, reward, closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdNetwork;

/**
 * Unlike the Google Mobile Ads SDK, which takes the reward from the ad unit's settings, this stub
 * always grants 1 "reward" and shows no ad, ignoring context, request and activity.
 */
public final class RewardedAd {
    /** The reward every stand-in rewarded ad gives: 1 "reward". */
    public static final int REWARD_AMOUNT = 1;
    public static final String REWARD_TYPE = "reward";

    private final ResponseInfo mResponseInfo;
    private FullScreenContentCallback mFullScreenContentCallback;
    private OnPaidEventListener mOnPaidEventListener;

    private RewardedAd(ResponseInfo responseInfo) {
        mResponseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        StandInAdNetwork.load(adUnitId, loadCallback, RewardedAd::new);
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

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        RewardItem reward = new RewardItem() {
            @Override
            public int getAmount() {
                return REWARD_AMOUNT;
            }

            @Override
            public String getType() {
                return REWARD_TYPE;
            }
        };
        StandInAdNetwork.show(mFullScreenContentCallback, mOnPaidEventListener,
                rewardListener != null ? () -> rewardListener.onUserEarnedReward(reward) : null);
    }
}
