package com.privotec.ttplugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An example game: its Activity starts TTPlugins with a Unity messenger that prints every message it
 * receives, and passes its lifecycle on. Robolectric plays Android; its configurations are in example/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    public static class GameActivity extends Activity {
        TTPServiceManager mTTPlugins;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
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
        public void onBackPressed() {
            if (!mTTPlugins.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Test
    public void play() {
        System.out.println("== First session: the game starts");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        play(1000);

        System.out.println("== The game shows the cross promotion at the end of a level");
        CrossPromotion crossPromotion = (CrossPromotion) game.get().mTTPlugins.getService(CrossPromotion.class);
        System.out.println("cross promotion ready: " + crossPromotion.isReady());
        System.out.println("cross promotion shown: " + crossPromotion.show("levelEnd"));
        play(1000);

        System.out.println("== The player leaves the game and comes back");
        game.pause().stop();
        game.restart().resume();
        play(1000);
        game.pause().stop().destroy();

        System.out.println("== Second session: the game starts again");
        game = Robolectric.buildActivity(GameActivity.class).setup();
        play(1000);
        game.pause().stop().destroy();
    }

    /** Lets the game run: Android's main looper does the work that the services post to it, in step with the clock. */
    private static void play(long millis) {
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
