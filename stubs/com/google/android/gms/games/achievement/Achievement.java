// Stand-in for Google Play Games' Achievement (play-services-games is not served here): an achievement as loaded.
package com.google.android.gms.games.achievement;

/**
 * A class holding only id, type and steps, unlike Play Games' Achievement interface.
 */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mAchievementId;
    private final int mType;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public Achievement(String achievementId, int type, int currentSteps, int totalSteps) {
        mAchievementId = achievementId;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
