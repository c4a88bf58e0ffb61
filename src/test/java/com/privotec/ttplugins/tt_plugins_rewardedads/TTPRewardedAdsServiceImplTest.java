/*
 * Checks the messages the rewarded-ads service sends the game, filtered to those starting with
 * OnRewardedAds. A full show ends with shouldReward true and a fresh READY. A show dismissed
 * before any reward ends with shouldReward false.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotec.ttplugins.TestGame;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPRewardedAdsServiceImplTest {
    private static final String READY = "OnRewardedAdsReady {\"loaded\":true}";

    private static List<String> rvMessages(TestGame game) {
        return game.messages.stream().filter(m -> m.startsWith("OnRewardedAds")).collect(Collectors.toList());
    }

    private static TTPRewardedAdsServiceImpl startReady(TestGame game) {
        // Starts the game and waits for the first cache, so each test begins with exactly one
        // READY message.
        TTPRewardedAdsServiceImpl rv = (TTPRewardedAdsServiceImpl) game.start().manager.getService(TTPRewardedAdsServiceImpl.class);
        TestGame.waitFor(rv::isReady);
        return rv;
    }

    @Test
    public void showsRewardsTheUserTellsTheGameAndCachesAgain() {
        TestGame game = new TestGame(null);
        TTPRewardedAdsServiceImpl rv = startReady(game);

        assertTrue(rv.show("levelEnd"));
        // Four messages are expected: ready, shown, closed, and ready again after the new cache.
        TestGame.waitFor(() -> rvMessages(game).size() == 4);
        assertEquals(List.of(READY, "OnRewardedAdsShown ", "OnRewardedAdsClosed {\"shouldReward\":true}", READY), rvMessages(game));
        assertTrue(rv.isReady());
    }

    @Test
    public void anAdClosedWithoutARewardTellsTheGameNotToReward() {
        TestGame game = new TestGame(null);
        TTPRewardedAdsServiceImpl rv = startReady(game);

        // the service's own show callback, as the ad reports a show closed before the reward
        rv.onAdShowedFullScreenContent("admob-admob", "id");
        rv.onAdDismissedFullScreenContent("admob-admob", "id");
        // No reward arrived between shown and dismissed, so shouldReward is false. At this point
        // the list holds no second READY.
        assertEquals(List.of(READY, "OnRewardedAdsShown ", "OnRewardedAdsClosed {\"shouldReward\":false}"), rvMessages(game));
    }
}
