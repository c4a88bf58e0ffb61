/*
 * Three no-argument callbacks for readiness and for show or hide requests of a native campaign.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

public interface TTPNativeCampaignDelegate
{
    void onIsReady();

    void onRequestShow();

    void onRequestHide();
}
