/*
 * Checks the TTPAdProviders singleton under Robolectric: AdMob initialisation reports back to each
 * caller exactly once, and consent decides which extras AdMob requests carry.
 */
package com.privotec.ttplugins.adproviders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.privotec.ttplugins.TestGame;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTPAdProvidersTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void initAdmobInitialisesOnceAndTellsEveryCaller() {
        // One counter per caller, in call order; each must end at exactly 1.
        int[] told = new int[3];
        TTPAdProviders.INSTANCE.initAdmob(mContext, TTPAdProviders.Source.Interstitial, null, () -> told[0]++);
        TTPAdProviders.INSTANCE.initAdmob(mContext, TTPAdProviders.Source.RewardedVideo, null, () -> told[1]++);
        TestGame.waitFor(() -> told[0] == 1 && told[1] == 1);

        // a caller that comes after initialisation finished is told at once
        TTPAdProviders.INSTANCE.initAdmob(mContext, TTPAdProviders.Source.AppOpen, null, () -> told[2]++);
        // Counted synchronously, before any looper run.
        assertEquals(1, told[2]);
        TestGame.waitFor(() -> true);
        assertArrayEquals(new int[]{1, 1, 1}, told);
        assertEquals(true, TTPAdProvidersInitializer.INSTANCE.didFinishPerformOnce());
    }

    @Test
    public void adRequestsCarryNpaOrRdpExactlyWhenConsentIsMissing() {
        // With consent given, no AdMob extras bundle is attached at all.
        assertNull(extrasWith(true, false));

        // Without consent, non-CCPA yields npa=1 only and CCPA yields rdp=1 only.
        Bundle gdpr = extrasWith(false, false);
        assertEquals("1", gdpr.getString("npa"));
        assertNull(gdpr.getString("rdp"));

        Bundle ccpa = extrasWith(false, true);
        assertEquals("1", ccpa.getString("rdp"));
        assertNull(ccpa.getString("npa"));

        // the request configuration follows the consent data
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE,
                MobileAds.getRequestConfiguration().getTagForUnderAgeOfConsent());
    }

    /**
     * Sets consent for the interstitial source, then builds a request and returns its AdMob extras
     * bundle, or null when none was added.
     */
    private Bundle extrasWith(boolean gotConsent, boolean ccpa) {
        // Only the third argument and the last pair vary, and the last two are always opposites.
        TTPConsentData consent = new TTPConsentData(false, false, gotConsent, "1", !ccpa, ccpa);
        TTPAdProviders.INSTANCE.setConsent(TTPAdProviders.Source.Interstitial, mContext, consent,
                Collections.emptyList(), null);
        return TTPAdProviders.INSTANCE.createAdRequestWithExtras().getNetworkExtrasBundle(AdMobAdapter.class);
    }
}
