/*
 * Drives the social service through sign-in, achievements, leaderboards and sign-out, reading
 * results from the games clients' static getters. Sign-in and leaderboard screens are started for
 * a result on the game activity. passOnSignInScreenResult forwards the result through the
 * manager's onActivityResult, as the game would. The signed-in account persists across TestGame
 * instances, so each test signs out first.
 */
package com.privotec.ttplugins.tt_plugins_social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.TTPGoogleSignInService;
import com.privotec.ttplugins.ttpcore.interfaces.Social;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TTPSocialTest {
    private final TestGame game = new TestGame(null);

    @Before
    public void forgetLastAccount() {
        // the stand-in remembers the last signed-in account across app starts (and tests)
        GoogleSignIn.getClient(game.activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    @Test
    public void signInFromScreenThenReportProgressAndScore() {
        // The achievement is defined with 10 steps, so percent progress maps to steps: 50 gives 5
        // and 80 gives 8.
        AchievementsClient.define("CgkIexample_tenLevels", 10);
        Social social = social(game.start());
        social.signIn(true);
        passOnSignInScreenResult(game, Activity.RESULT_OK);
        TestGame.waitFor(() -> game.received("OnSocialSignInSuccess"));

        social.reportProgress("tenLevels", 50);
        social.reportProgress("tenLevels", 80);
        assertEquals(8, AchievementsClient.getCurrentSteps("CgkIexample_tenLevels"));
        // a lower progress takes no step back, and the next one adds only what is new
        social.reportProgress("tenLevels", 30);
        social.reportProgress("tenLevels", 90);
        // 30 is below the 80 already reported and adds nothing, while 90 adds one step, taking 8
        // to 9.
        assertEquals(9, AchievementsClient.getCurrentSteps("CgkIexample_tenLevels"));
        social.setPlayerScore(1200, "highScore");
        // The short names are looked up under ids that add the prefix seen here, and the best
        // score is stored under that id.
        assertEquals(Long.valueOf(1200), LeaderboardsClient.getBestScore("CgkIexample_highScore"));

        // the next start signs in silently, and only when the game asks
        TestGame next = new TestGame(null).start();
        // Idling the looper gives a start-time sign-in its chance. None happens, so isSignedIn
        // stays false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(social(next).isSignedIn());
        social(next).signIn(false);
        TestGame.waitFor(() -> next.received("OnSocialSignInSuccess"));
        // The silent sign-in uses the remembered account and starts no sign-in screen.
        assertNull(shadowOf(next.activity).getNextStartedActivityForResult());
        social(next).signOut();
        TestGame.waitFor(() -> next.received("OnSocialSignOut"));
    }

    @Test
    public void showLeaderboardSignsInFirstAndACancelFails() {
        Social social = social(game.start());
        social.showLeaderboard("highScore");
        passOnSignInScreenResult(game, Activity.RESULT_CANCELED);
        TestGame.waitFor(() -> game.received("OnSocialSignInFail"));
        TTPGoogleSignInService signInService =
                (TTPGoogleSignInService) game.manager.getService(TTPGoogleSignInService.class);
        // The service records the cancel, and no leaderboard screen follows a failed sign-in.
        assertTrue(signInService.signInWasCanceled());
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());

        // After a cancel, asking again still opens the sign-in screen.
        social.showLeaderboard("highScore");
        passOnSignInScreenResult(game, Activity.RESULT_OK);
        TestGame.waitFor(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
        // Once signed in, the leaderboard screen opens with the full leaderboard id as its extra.
        assertEquals("CgkIexample_highScore", shadowOf(game.activity).getNextStartedActivityForResult()
                .intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    private static Social social(TestGame game) {
        return (Social) game.manager.getService(Social.class);
    }

    /** Waits for the sign-in screen and passes its result on as the game does: its intent when signed in, none when cancelled. */
    private static void passOnSignInScreenResult(TestGame game, int resultCode) {
        TestGame.waitFor(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        // resultCode selects the intent: RESULT_OK passes the screen's own intent back, and any
        // other code passes null.
        game.manager.onActivityResult(screen.requestCode, resultCode, resultCode == Activity.RESULT_OK ? screen.intent : null);
    }
}
