/*
 * Callback carrying the no-ads item's purchase state, registered through Billing.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean purchased);
}
