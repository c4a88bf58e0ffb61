/*
 * Two no-argument callbacks for click and removal-from-view events of a campaign video player.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

public interface NativeCampaignVideoPlayerDelegate
{
    void onClicked();

    void removeFromView();
}
