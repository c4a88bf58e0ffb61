/*
 * House interstitial events: shown, closed, clicked.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface TTPHouseInterstitialListener {
    void onShown();

    void onClosed();

    void onClicked();
}
