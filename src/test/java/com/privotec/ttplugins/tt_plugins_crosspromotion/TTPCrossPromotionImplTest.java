/*
 * Drives the cross-promotion plug-in through TestGame under Robolectric. It judges the plug-in by
 * the Unity messages it sends, its readiness, and the consent Chartboost holds. One test reaches
 * into private fields of the plug-in and of Chartboost's Interstitial by reflection to force
 * failures. Another places a fake PrivacySettings in the service map before start.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPCrossPromotionImplTest {
    /**
     * A non-empty crossPromotion entry, so the manager starts the plug-in.
     */
    private static final String CONFIG = "{\"crossPromotion\": {\"chartboostId\": \"app\", \"chartboostSignature\": \"sig\"}}";
    /**
     * Compared by exact equality when counting, so the JSON text must match character for
     * character.
     */
    private static final String READY = "OnCrossPromotionReady {\"loaded\":true}";

    @Test
    public void cachesShowsAtALocationAndCachesAgain() throws Exception {
        TestGame game = new TestGame(new JSONObject(CONFIG)).start();
        // Found under the interface because the manager also registers plug-ins under the
        // interfaces they declare.
        CrossPromotion crossPromotion = (CrossPromotion) game.manager.getService(CrossPromotion.class);
        // The first load must be reported before readiness is asserted.
        TestGame.waitFor(() -> game.received(READY));
        assertTrue(crossPromotion.isReady());

        assertTrue(crossPromotion.show("levelEnd"));
        TestGame.waitFor(() -> game.received("OnCrossPromotionClosed"));
        assertTrue(game.received("OnCrossPromotionShown"));
        // Showing uses up readiness until a new load.
        assertFalse(crossPromotion.isReady());

        // Advances the main looper's clock by a second, so work posted with a delay within it
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly two READY messages: one for the first load and one after the show.
        TestGame.waitFor(() -> game.messages.stream().filter(READY::equals).count() == 2);
        assertTrue(crossPromotion.isReady());
    }

    @Test
    public void aShowThatFailsIsNoImpressionAndCachesAgain() throws Exception {
        TestGame game = new TestGame(new JSONObject(CONFIG)).start();
        CrossPromotion crossPromotion = (CrossPromotion) game.manager.getService(CrossPromotion.class);
        TestGame.waitFor(() -> game.received(READY));
        // Fetched by field name, so renaming mChartboostInterstitial, mCallback or mCachedAdId
        // breaks this test.
        Interstitial chartboost = (Interstitial) field(crossPromotion, "mChartboostInterstitial").get(crossPromotion);

        // Chartboost reports that an ad failed to show
        ((InterstitialCallback) field(chartboost, "mCallback").get(chartboost))
                .onAdShown(new ShowEvent(null, chartboost), new ShowError(ShowError.Code.NO_CACHED_AD));
        // A failed show still sends Closed but not Shown, and the ad counts as ready.
        assertTrue(game.received("OnCrossPromotionClosed"));
        assertFalse(game.received("OnCrossPromotionShown"));
        assertTrue(crossPromotion.isReady());

        // the cached ad is gone at Chartboost (it expired): the show fails and it caches again
        field(chartboost, "mCachedAdId").set(chartboost, null);
        // show returns false when Chartboost has no cached ad, and readiness comes back afterwards
        // without a Shown message.
        assertFalse(crossPromotion.show("levelEnd"));
        TestGame.waitFor(crossPromotion::isReady);
        assertFalse(game.received("OnCrossPromotionShown"));
    }

    /**
     * getDeclaredField searches only the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void staysOffWithoutTheChartboostId() throws Exception {
        // The config is non-empty, so the plug-in starts and is found, yet it must stay idle
        // without the id.
        TestGame game = new TestGame(new JSONObject("{\"crossPromotion\": {\"chartboostSignature\": \"sig\"}}")).start();
        CrossPromotion crossPromotion = (CrossPromotion) game.manager.getService(CrossPromotion.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(crossPromotion.isReady());
        assertFalse(crossPromotion.show("levelEnd"));
        // Not even a READY message is sent.
        assertTrue(game.messages.isEmpty());
    }

    @Test
    public void givesChartboostTheUsersConsentEitherWay() throws Exception {
        TestPrivacySettings privacy = new TestPrivacySettings();
        // Set before start, so the refusal is in place when the plug-in is built.
        privacy.mConsent = ConsentType.UA;
        TestGame game = new TestGame(new JSONObject(CONFIG));
        // Put into the map before start, so it is already there when any plug-in is constructed.
        game.services.put(PrivacySettings.class, privacy);
        game.start();

        // the refusal given before the start reaches Chartboost as it starts
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, consent(GDPR.GDPR_STANDARD));
        // Each update calls the registered listener; under GDPR, PA gives BEHAVIORAL and UA gives
        // NON_BEHAVIORAL.
        privacy.update(ConsentType.PA, false);
        assertEquals(GDPR.GDPR_CONSENT.BEHAVIORAL, consent(GDPR.GDPR_STANDARD));
        privacy.update(ConsentType.UA, false);
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, consent(GDPR.GDPR_STANDARD));

        // In CCPA jurisdiction, PA gives OPT_IN_SALE and UA gives OPT_OUT_SALE.
        privacy.update(ConsentType.PA, true);
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, consent(CCPA.CCPA_STANDARD));
        privacy.update(ConsentType.UA, true);
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, consent(CCPA.CCPA_STANDARD));
    }

    /**
     * Reads the consent Chartboost currently holds for the given standard.
     */
    private static Object consent(String standard) {
        return Chartboost.getDataUseConsent(null, standard).getConsent();
    }

    /** The privacy settings plug-in's part: it tells its listeners when the user's consent changes. */
    private static class TestPrivacySettings implements PrivacySettings {
        ConsentType mConsent = ConsentType.PA;
        boolean mCcpa;
        /**
         * Set by registerToTTID; calling update before the plug-in registers throws
         * NullPointerException.
         */
        Listener mListener;

        /**
         * Both values change before the listener is called, so it reads the new state.
         */
        void update(ConsentType consent, boolean ccpa) {
            mConsent = consent;
            mCcpa = ccpa;
            mListener.onConsentUpdate();
        }

        @Override
        public ConsentType getConsent() {
            return mConsent;
        }

        @Override
        public String getConsentStr() {
            return mConsent.toString();
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public boolean isCcpaJurisdiction() {
            return mCcpa;
        }

        @Override
        public HashMap<String, Object> getPrivacyMap() {
            return new HashMap<>();
        }

        @Override
        public void addConsentFormListener(ConsentFormListener listener) {
        }

        /**
         * Keeps only the last listener; an earlier one is no longer told of updates.
         */
        @Override
        public void registerToTTID(Listener listener) {
            mListener = listener;
        }
    }
}
