package com.privotec.ttplugins.tt_plugins_interstitials;

public interface TTPInterstitialDelegate {
    void onShowFailed(String error);
}
