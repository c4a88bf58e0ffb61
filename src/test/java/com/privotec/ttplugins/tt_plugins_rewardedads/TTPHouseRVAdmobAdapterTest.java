/*
 * Plays AdMob's side of the rewarded-ad mediation contract against the house adapter: initialize,
 * load, then show, with a callback that records each call in order. The load callback checks that
 * the adapter passes itself as the ad, and hands back the recording callback. Showing reports
 * opened, video start and impression. Closing the dialog reports video complete and the reward
 * before closed, even though the ad itself is never tapped.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privotec.ttplugins.TestGame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TTPHouseRVAdmobAdapterTest {

    @Test
    public void houseRewardedAdTellsAdMobOpenedThenRewardOnClose() {
        TestGame game = new TestGame(null).start();
        List<String> told = new CopyOnWriteArrayList<>();
        MediationRewardedAdCallback admob = new MediationRewardedAdCallback() {
            @Override
            public void onAdOpened() {
                told.add("opened");
            }

            @Override
            public void onVideoStart() {
                told.add("videoStart");
            }

            @Override
            public void reportAdImpression() {
                told.add("impression");
            }

            @Override
            public void reportAdClicked() {
                told.add("clicked");
            }

            @Override
            public void onVideoComplete() {
                told.add("videoComplete");
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                told.add("reward " + rewardItem.getType());
            }

            @Override
            public void onAdClosed() {
                told.add("closed");
            }
        };

        // AdMob's part: initialise the adapter, load a rewarded ad from it, show it
        TTPHouseRVAdmobAdapter adapter = new TTPHouseRVAdmobAdapter();
        boolean[] initialized = {false};
        // Initialisation finishes synchronously, so the flag is set before initialize returns.
        adapter.initialize(game.activity, () -> initialized[0] = true, Collections.emptyList());
        assertTrue(initialized[0]);
        boolean[] loaded = {false};
        // Loading succeeds synchronously and passes the adapter itself as the rewarded ad. The
        // callback returned here is where every later event goes.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(), ad -> {
            loaded[0] = ad == adapter;
            return admob;
        });
        assertTrue(loaded[0]);
        adapter.showAd(game.activity);
        // The three show events arrive after showAd returns, so the test polls for them.
        TestGame.waitFor(() -> told.size() == 3);
        assertEquals(Arrays.asList("opened", "videoStart", "impression"), told);

        // the user closes the ad
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(game.activity, ((ContextThemeWrapper) dialog.getContext()).getBaseContext());
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Only child 1, the close button, is clicked. Child 0, the ad, is never tapped, so clicked
        // must not appear in the list.
        ad.getChildAt(1).performClick();
        TestGame.waitFor(() -> told.size() == 6);
        // The reward item's type is houseInter, and the reward is reported after video complete
        // and before closed.
        assertEquals(Arrays.asList("opened", "videoStart", "impression", "videoComplete", "reward houseInter", "closed"), told);
    }
}
