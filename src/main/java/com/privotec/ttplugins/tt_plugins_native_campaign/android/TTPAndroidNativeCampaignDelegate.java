package com.privotec.ttplugins.tt_plugins_native_campaign.android;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;

public class TTPAndroidNativeCampaignDelegate implements TTPNativeCampaignDelegate
{
    @Override
    public void onIsReady() {
    }

    @Override
    public void onRequestShow() {
    }

    @Override
    public void onRequestHide() {
    }
}
