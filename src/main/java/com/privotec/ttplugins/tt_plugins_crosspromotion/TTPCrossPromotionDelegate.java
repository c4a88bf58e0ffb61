/*
 * Callbacks for the load, show, close and click events of a cross promotion; the two failure calls
 * carry an error text.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

public interface TTPCrossPromotionDelegate {
    void onLoaded();

    void onFailedLoading(String error);

    void onShown();

    void onShowFailed(String error);

    void onClosed();

    void onClicked();
}
