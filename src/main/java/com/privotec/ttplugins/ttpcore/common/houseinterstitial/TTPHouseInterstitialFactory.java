/*
 * Process-wide factory created at class load. Each call builds a new house interstitial with the
 * activity last passed to setActivity, so setActivity has to come first for the interstitial to
 * get an activity.
 */
package com.privotec.ttplugins.ttpcore.common.houseinterstitial;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

public class TTPHouseInterstitialFactory {
    private static final String TAG = TTPHouseInterstitialFactory.class.getSimpleName();
    private static final TTPHouseInterstitialFactory sInstance = new TTPHouseInterstitialFactory();

    private Activity mActivity;

    public static TTPHouseInterstitialFactory getInstance() {
        return sInstance;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public TTPHouseInterstitial createHouseInterstitial(TTPHouseInterstitialListener listener) {
        Log.d(TAG, "createHouseInterstitial");
        return new TTPHouseInterstitial(mActivity, listener);
    }
}
