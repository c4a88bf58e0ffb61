/*
 * Checks the interstitial service through a started TestGame: caching with the configured key,
 * showing and caching again, how consent updates reach the ad networks, and that caching waits for
 * a consent answer. Privacy settings and analytics are replaced by dynamic proxies put into
 * game.services before start. This lets the tests change the consent answers and the privacy map,
 * fire the registered TTID listener by hand, and record every consent mode the analytics proxy is
 * asked to forward. Consent held by the network SDKs is read through static calls, so it can carry
 * over between tests.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.adproviders.TTPAdProvidersInitializer;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPInterstitialImplTest {
    /**
     * The exact message the game gets when an interstitial has loaded, so counting it tells how
     * many caches finished.
     */
    private static final String READY = "OnInterstitialReady {\"loaded\":true}";

    @Test
    public void cachesWithTheConfiguredKeyShowsTellsTheGameAndCachesAgain() {
        TestGame game = new TestGame(null).start();
        TTPInterstitialImpl interstitials = (TTPInterstitialImpl) game.manager.getService(TTPInterstitialImpl.class);
        TestGame.waitFor(interstitials::isReady);
        assertTrue(game.received(READY));

        // show returns true when a cached ad was shown, and readiness drops at once because that
        // ad is used up.
        assertTrue(interstitials.show("levelEnd"));
        assertFalse(interstitials.isReady());
        TestGame.waitFor(() -> game.received("OnInterstitialClosed"));
        assertTrue(game.received("OnInterstitialShown"));

        // Closing starts a new cache, so readiness comes back and a second READY message is sent,
        // making two in all.
        TestGame.waitFor(interstitials::isReady);
        assertEquals(2, game.messages.stream().filter(READY::equals).count());
    }

    @Test
    public void gdprConsentReachesTheNetworksAndCcpaConsentKeepsOffTheGdprPath() throws Exception {
        HashMap<String, Object> privacy = new HashMap<>();
        privacy.put("gotConsent", true);
        // A one-element array lets the proxy lambda hand back the listener that the service
        // registers.
        TTIDProvider.Listener[] ttid = new TTIDProvider.Listener[1];
        List<String> forwarded = new ArrayList<>();
        TestGame game = new TestGame(new JSONObject("{\"interstitials\": {\"interstitialAdMobKey\": \"key\"}}"));
        game.services.put(PrivacySettings.class, privacySettings(new ConsentType[1], privacy, ttid));
        game.services.put(Analytics.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Analytics.class}, (proxy, method, args) -> {
                    // The proxy looks only at the second argument, whatever method is called. For
                    // a forwardConsentMode event it reads the third argument as JSON and reduces
                    // it to a network=personalised pair. Every call returns null.
                    if ("forwardConsentMode".equals(args[1])) {
                        JSONObject params = (JSONObject) args[2];
                        forwarded.add(params.getString("adNetwork") + "=" + params.getBoolean("requestPersonalizedAds"));
                    }
                    return null;
                }));
        game.start();

        // consent given at start, then refused: a change, so it is forwarded whatever an earlier test left
        privacy.put("gotConsent", false);
        // Clearing drops whatever start forwarded, so the list holds only this update's calls.
        forwarded.clear();
        ttid[0].onConsentUpdate();
        // The order is part of the check: ironSource, Vungle, Unity Ads, then AdMob, each with
        // requestPersonalizedAds false.
        assertEquals(Arrays.asList("ironsource=false", "vungle=false", "unityads=false", "admob=false"), forwarded);
        assertEquals(false, IronSource.getConsent());
        assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsent());
        assertEquals(false, MetaData.getCommittedValue("gdpr.consent"));

        // The CCPA values are reset first, so the checks below can only pass if this update sets
        // them.
        IronSource.setMetaData("do_not_sell", null);
        Vungle.updateCCPAStatus(null);
        // With isCcpaJurisdiction true, gotConsent true maps to the CCPA answers: do_not_sell
        // "NO", Vungle CCPA opted in, and privacy.consent true.
        privacy.put("isCcpaJurisdiction", true);
        privacy.put("gotConsent", true);
        forwarded.clear();
        ttid[0].onConsentUpdate();
        assertEquals("NO", IronSource.getMetaData("do_not_sell"));
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getCCPAStatus());
        assertEquals(true, MetaData.getCommittedValue("privacy.consent"));
        // the GDPR path is left alone
        assertTrue(forwarded.isEmpty());
        assertEquals(false, IronSource.getConsent());
        assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsent());
        assertEquals(false, MetaData.getCommittedValue("gdpr.consent"));
    }

    @Test
    public void waitsForTheConsentAnswerThenCachesWithIt() throws Exception {
        HashMap<String, Object> privacy = new HashMap<>();
        // Consent starts UNKNOWN, and the array lets the test change what getConsent answers
        // later.
        ConsentType[] consent = {ConsentType.UNKNOWN};
        TTIDProvider.Listener[] ttid = new TTIDProvider.Listener[1];
        TestGame game = new TestGame(new JSONObject("{\"interstitials\": {\"interstitialAdMobKey\": \"key\"}}"));
        game.services.put(PrivacySettings.class, privacySettings(consent, privacy, ttid));
        TTPInterstitialImpl interstitials = (TTPInterstitialImpl) game.start().manager.getService(TTPInterstitialImpl.class);
        // Running the main looper for a second lets the ad providers finish initialising. This
        // shows the ad is held back by the consent answer, not by startup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TTPAdProvidersInitializer.INSTANCE.didFinishPerformOnce());
        assertFalse(interstitials.isReady());
        assertFalse(game.received("OnInterstitialReady"));

        // the player refuses: the ad loads, without personalisation
        consent[0] = ConsentType.UA;
        privacy.put("gotConsent", false);
        ttid[0].onConsentUpdate();
        TestGame.waitFor(interstitials::isReady);
        assertTrue(game.received(READY));
        // The AdMob network extras carry npa "1", which marks requests as non-personalised.
        assertEquals("1", TTPAdProviders.INSTANCE.createAdRequestWithExtras().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    // The game's privacy settings plug-in: it answers consent[0] and privacy, and keeps its listener in ttid[0].
    private static PrivacySettings privacySettings(ConsentType[] consent, HashMap<String, Object> privacy, TTIDProvider.Listener[] ttid) {
        // registerToTTID stores its listener and returns null. getConsent and getPrivacyMap read
        // the array and the map at call time, so later writes by the test are seen. Every other
        // method returns null.
        return (PrivacySettings) Proxy.newProxyInstance(PrivacySettings.class.getClassLoader(),
                new Class<?>[]{PrivacySettings.class}, (proxy, method, args) -> {
                    if (method.getName().equals("registerToTTID")) {
                        ttid[0] = (TTIDProvider.Listener) args[0];
                    }
                    return method.getName().equals("getConsent") ? consent[0]
                            : method.getName().equals("getPrivacyMap") ? privacy : null;
                });
    }
}
