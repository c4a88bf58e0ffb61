/*
 * Contract for sign-in and sign-out, achievement progress, leaderboard scores, and showing the
 * achievement and leaderboard screens.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Social {
    void signIn(boolean force);

    void signOut();

    boolean isSignedIn();

    boolean shouldShowSignInButton();

    void reportProgress(String achievementId, double progress);

    void showAchievements();

    void setPlayerScore(long score, String leaderboardId);

    void showLeaderboard(String leaderboardId);
}
