/*
 * Drives the house interstitial adapter the way AdMob's custom-event mediation would. A request
 * must report loaded before showInterstitial is called, and showing must open a dialog over the
 * game's activity. The listener records each callback in a shared list. The test then taps the ad
 * view and the close button, and checks that the four callbacks arrive in order and that the
 * dialog is dismissed.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.privotec.ttplugins.TestGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TTPHouseInterstitialAdmobAdapterTest {

    @Test
    public void houseInterstitialTellsAdMobLoadedOpenedClickedClosed() {
        TestGame game = new TestGame(null).start();
        // The list is read by polling in waitFor while the callbacks add to it, so it is a
        // concurrent list.
        List<String> told = new CopyOnWriteArrayList<>();
        CustomEventInterstitialListener admob = new CustomEventInterstitialListener() {
            @Override
            public void onAdLoaded() {
                told.add("loaded");
            }

            @Override
            public void onAdOpened() {
                told.add("opened");
            }

            @Override
            public void onAdClicked() {
                told.add("clicked");
            }

            @Override
            public void onAdClosed() {
                told.add("closed");
            }
        };

        // AdMob's part: request the custom event, then show it once it is loaded
        TTPHouseInterstitialAdmobAdapter adapter = new TTPHouseInterstitialAdmobAdapter();
        adapter.requestInterstitialAd(game.activity, admob, "", new MediationAdRequest() {}, null);
        // Loaded is reported inside requestInterstitialAd itself, so the list holds it right after
        // the call with no wait.
        assertEquals(Arrays.asList("loaded"), told);
        adapter.showInterstitial();
        // Opening is reported later, so the test polls until a second entry, opened, arrives.
        TestGame.waitFor(() -> told.size() == 2);

        // the user taps the ad, then the close button
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the game activity in a theme, and unwrapping one level must
        // give back that same activity.
        assertSame(game.activity, ((ContextThemeWrapper) dialog.getContext()).getBaseContext());
        // The first child of the dialog's content frame is the ad layout. Its child 0 is the
        // clickable ad and child 1 is the close button, so reordering that layout breaks these
        // clicks.
        ViewGroup ad = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        TestGame.waitFor(() -> told.size() == 4);
        assertEquals(Arrays.asList("loaded", "opened", "clicked", "closed"), told);
        // Closing dismisses the dialog as well as telling AdMob.
        assertFalse(dialog.isShowing());
    }
}
