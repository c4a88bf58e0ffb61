// Stand-in for Google Play Games' AchievementsClient (play-services-games is not served here): the game's achievements with their steps and unlocked state, kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private static final class State {
        final int totalSteps; // 0 for a standard achievement
        int steps;
        boolean unlocked;

        State(int totalSteps) {
            this.totalSteps = totalSteps;
        }
    }

    private static final Map<String, State> sAchievements = new HashMap<>();

    AchievementsClient() {
    }

    /**
     * Defines an achievement, as the developer does in the Play Console: incremental with totalSteps, or standard
     * when totalSteps is 0. It starts locked with no steps.
     */
    public static synchronized void define(String achievementId, int totalSteps) {
        sAchievements.put(achievementId, new State(totalSteps));
    }

    /** The steps an incremental achievement has reached. */
    public static synchronized int getCurrentSteps(String achievementId) {
        return sAchievements.get(achievementId).steps;
    }

    /**
     * forceReload is ignored: every load gives the current state, while the SDK may answer from
     * its cache when it is false.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        synchronized (AchievementsClient.class) {
            for (Map.Entry<String, State> entry : sAchievements.entrySet()) {
                State state = entry.getValue();
                int type = state.totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
                achievements.add(new Achievement(entry.getKey(), type, state.steps, state.totalSteps));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    /** Adds steps (more than 0, else nothing) to a defined incremental achievement, which unlocks when they reach its total. */
    public void increment(String achievementId, int numSteps) {
        synchronized (AchievementsClient.class) {
            State state = sAchievements.get(achievementId);
            if (state != null && state.totalSteps > 0 && !state.unlocked && numSteps > 0) {
                state.steps = Math.min(state.totalSteps, state.steps + numSteps);
                state.unlocked = state.steps == state.totalSteps;
            }
        }
    }

    public void unlock(String achievementId) {
        synchronized (AchievementsClient.class) {
            State state = sAchievements.get(achievementId);
            if (state != null) {
                state.unlocked = true;
            }
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }
}
