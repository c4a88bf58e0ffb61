/*
 * Receives interstitial events: load success or failure, shown, failed show, closed and clicked.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

public interface TTPInterstitialDelegate {
    void onLoaded();

    void onFailedLoading(String error);

    void onShown();

    void onShowFailed(String error);

    void onClosed();

    void onClicked();
}
