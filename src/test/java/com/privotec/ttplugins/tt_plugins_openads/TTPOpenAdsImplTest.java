/*
 * Covers the app-open ad service across two sessions. The first session never shows an ad and only
 * reports closed. The later session is a second TestGame with the same configuration, and it is
 * where showing, the loading screen and its timeout are tested. laterSession returns that second
 * game unstarted, so each test can add services or send broadcasts before create or start.
 */
package com.privotec.ttplugins.tt_plugins_openads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPOpenAdsImplTest {
    private static final String CONFIG = "{\"openads\": {\"appOpenAdMobKey\": \"ca-app-pub-1/1\"}}";

    /** The first session is played, then the game starts again: a later session. */
    private static TestGame laterSession() throws Exception {
        // One full first session is played first, because every test here needs the game's next
        // start to be a later session.
        TestGame first = new TestGame(new JSONObject(CONFIG)).start();
        TestGame.waitFor(() -> first.received("OnOpenAdClosed"));
        assertFalse("no ad in the first session", first.received("OnOpenAdShown"));
        return new TestGame(new JSONObject(CONFIG));
    }

    @Test
    public void showsTheCachedAdAtTheStartOfALaterSession() throws Exception {
        TestGame game = laterSession().create();
        // Android tells the new receiver the connectivity: the ad is cached before the game resumes
        game.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        game.start();

        TestGame.waitFor(() -> game.received("OnOpenAdClosed {"));
        assertTrue(game.received("OnOpenAdShown"));
        // With an ad already cached at start, no loading screen is shown.
        assertFalse(game.received("ShowLoadingScreen"));
    }

    @Test
    public void closesTheLoadingScreenAtTheTimeoutWhenNoAdCame() throws Exception {
        TestGame game = laterSession().start();
        assertTrue(game.received("ShowLoadingScreen"));

        // Sleeping half a second past TIMER_DELAY_SHOWING without idling the main looper keeps the
        // ad from arriving, so only the timer can close the loading screen.
        Thread.sleep(TTPOpenAdsImpl.TIMER_DELAY_SHOWING + 500); // the main looper is not run: the ad does not arrive
        assertTrue(game.received("CloseLoadingScreen {\"result\":true}"));
        TestGame.waitFor(() -> true);
        assertFalse("an ad that comes after the timeout is not shown", game.received("OnOpenAdShown"));
    }

    @Test
    public void aLaterSessionWithoutTheKeyClosesAtOnce() throws Exception {
        laterSession();
        // In a later session, an empty key closes at once with no loading screen.
        TestGame game = new TestGame(new JSONObject("{\"openads\": {\"appOpenAdMobKey\": \"\"}}")).start();

        TestGame.waitFor(() -> game.received("OnOpenAdClosed"));
        assertFalse(game.received("ShowLoadingScreen"));
    }

    @Test
    public void theNoAdsPurchaseStopsIt() throws Exception {
        TestGame game = laterSession();
        TTPNoAdsItemPurchased[] purchases = new TTPNoAdsItemPurchased[1];
        game.services.put(Billing.class, new Billing() {
            @Override
            public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
                purchases[0] = listener;
            }

            @Override
            public boolean isNoAdsItemPurchased() {
                return false;
            }
        });
        game.create();
        // The purchase is reported after create and before start, through the listener the service
        // registered while isNoAdsItemPurchased still answered false.
        purchases[0].noAdsPurchased(true);
        game.start();

        TestGame.waitFor(() -> game.received("OnOpenAdClosed"));
        assertFalse(game.received("ShowLoadingScreen"));
        assertFalse(game.received("OnOpenAdShown"));
    }
}
