/*
 * Checks that the service manager, started from a game config that names only the open ads
 * service, builds that service and finds it by its interface and by its class. It also checks that
 * a service the config leaves out gives null, and waits for the open ads service to report its ad
 * closed.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPServiceManagerTest {
    @Test
    public void startsTheConfiguredServicesAndPassesTheLifecycleOn() throws Exception {
        TestGame game = new TestGame(new JSONObject("{\"openads\": {\"appOpenAdMobKey\": \"ca-app-pub-1/1\"}}")).start();

        Object openAds = game.manager.getService(OpenAds.class);
        assertTrue(openAds instanceof TTPOpenAdsImpl);
        // assertSame requires the very instance found through the interface, not just another
        // object of the same class.
        assertSame(openAds, game.manager.getService(TTPOpenAdsImpl.class));
        assertNull("not configured", game.manager.getService(CrossPromotion.class));
        // the resume at app start reached the open ads' lifecycle listener: no ad in the first session
        TestGame.waitFor(() -> game.received("OnOpenAdClosed"));
    }
}
