package com.privotec.ttplugins.tt_plugins_rewardedads;

public interface TTPRVDelegate {
    void onShowFailed();
}
