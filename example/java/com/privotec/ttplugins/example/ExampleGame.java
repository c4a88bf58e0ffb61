/*
 * Runs one JUnit test that drives a sample Activity through a whole game session: start, a cross
 * promotion, an interstitial, a rewarded video, a sign-in answered with a result, a trip to the
 * background and back, then a second launch. GameActivity creates the TTPServiceManager with a
 * messenger lambda that prints each method and message pair, and forwards each lifecycle call,
 * activity result and back press to it. The test reaches the services with getService and casts
 * each result to the class it asked for. Between steps, play lets the posted work run for real
 * time.
 */
package com.privotec.ttplugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialImpl;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * An example game: its Activity starts TTPlugins with a Unity messenger that prints every message it
 * receives, and passes its lifecycle on. Robolectric plays Android; its configurations are in example/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * On start and resume the super call runs first and the plugins follow; on pause, stop and
     * destroy the plugins run first and the super call follows.
     */
    public static class GameActivity extends Activity {
        TTPServiceManager mTTPlugins;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created after super.onCreate; every later callback uses mTTPlugins, so it must exist
            // before onStart.
            mTTPlugins = new TTPServiceManager(this,
                    (method, message) -> System.out.println("Unity message: " + method + " " + message));
        }

        @Override
        protected void onStart() {
            super.onStart();
            mTTPlugins.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            mTTPlugins.onResume();
        }

        @Override
        protected void onPause() {
            mTTPlugins.onPause();
            super.onPause();
        }

        @Override
        protected void onStop() {
            mTTPlugins.onStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            mTTPlugins.onDestroy();
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            mTTPlugins.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed() {
            // The Activity handles the back press only when the plugins return false.
            if (!mTTPlugins.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Test
    public void play() {
        System.out.println("== First session: the game starts");
        // setup() runs create, start and resume, so the plugins get onStart and onResume before
        // the first play.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        play(1000);

        TTPServiceManager plugins = game.get().mTTPlugins;
        System.out.println("== The game shows the cross promotion at the end of a level");
        // getService is keyed by class, and the result is cast to that same class.
        CrossPromotion crossPromotion = (CrossPromotion) plugins.getService(CrossPromotion.class);
        System.out.println("cross promotion ready: " + crossPromotion.isReady());
        System.out.println("cross promotion shown: " + crossPromotion.show("levelEnd"));
        play(1000);

        System.out.println("== An interstitial between levels, a rewarded video for an extra life");
        // Interstitials and rewarded ads are looked up under their implementation classes rather
        // than an interface.
        TTPInterstitialImpl interstitials = (TTPInterstitialImpl) plugins.getService(TTPInterstitialImpl.class);
        System.out.println("interstitial shown: " + interstitials.show("levelStart"));
        play(1000);
        TTPRewardedAdsServiceImpl rewardedAds = (TTPRewardedAdsServiceImpl) plugins.getService(TTPRewardedAdsServiceImpl.class);
        System.out.println("rewarded video shown: " + rewardedAds.show("extraLife"));
        play(1000);

        System.out.println("== The player signs in to Google Play Games, finishes ten levels and scores");
        Social social = (Social) plugins.getService(Social.class);
        social.signIn(true);
        // The pause gives signIn time to start its activity for result, which the shadow records.
        play(200);
        ShadowActivity screen = shadowOf(game.get());
        // Takes the next start the shadow recorded, here the sign-in screen that signIn opened.
        ShadowActivity.IntentForResult signInScreen = screen.getNextStartedActivityForResult();
        // receiveResult sends RESULT_OK through onActivityResult, which passes it on to the
        // plugins as the sign-in answer.
        screen.receiveResult(signInScreen.intent, Activity.RESULT_OK, signInScreen.intent); // the player picks the account
        play(200);
        social.reportProgress("tenLevels", 100);
        social.setPlayerScore(1200, "highScore");
        social.showLeaderboard("highScore");
        play(200);
        // Reads the next recorded start after the sign-in, made by the calls above, and prints its
        // action.
        System.out.println("signed in: " + social.isSignedIn() + ", screen opened: "
                + screen.getNextStartedActivityForResult().intent.getAction());

        System.out.println("== The player leaves the game and comes back");
        // Runs onPause and onStop, then onStart and onResume, on the same Activity and the same
        // mTTPlugins.
        game.pause().stop();
        game.restart().resume();
        play(1000);
        game.pause().stop().destroy();

        System.out.println("== Second session: the game starts again");
        // A new controller creates a new GameActivity and with it a new TTPServiceManager.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        play(1000);
        game.pause().stop().destroy();
    }

    /** Lets the game run: Android's main looper does the work that the services post to it, in step with the clock. */
    private static void play(long millis) {
        // end is a wall-clock deadline; each pass advances the looper clock by 20 ms, runs what is
        // due, then sleeps 20 ms, so play(1000) makes about 50 passes. An interrupt ends the wait
        // early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
