/*
 * Connects game-side achievement and leaderboard ids to Google Play Games clients. The constructor
 * reads the "social" configuration into lookup maps, picks a Unity or native delegate depending on
 * whether a TTPUnityMessenger service exists, and registers itself as a Google sign-in listener.
 * When sign-in succeeds it creates the clients and loads achievement state to learn incremental
 * step counts. finishSignIn then reports success to the delegate and resumes any show request that
 * was waiting on sign-in. Reporting and showing need a signed-in user, and API failures pass
 * through handleSignInRequiredException, which either fails the sign-in or forces a new one.
 */
package com.privotec.ttplugins.tt_plugins_social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.privotec.ttplugins.tt_plugins_social.android.TTPNativeSocialDelegate;
import com.privotec.ttplugins.tt_plugins_social.unity.TTPUnitySocialDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPGoogleSignInService;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Social;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPSocial implements Social, TTPService, TTPGoogleSignInService.GoogleSignInListener {
    private static final String TAG = TTPSocial.class.getSimpleName();
    /**
     * Created only in onSignInSuccess. Public methods check isSignedIn() before using them.
     */
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;

    /**
     * The same TTPLeaderboard objects are indexed twice, by game id here and by Google id in
     * mGoogleLeaderboards, so lookups accept either form. The game id is tried first.
     */
    private HashMap<String, TTPLeaderboard> mLeaderboards;
    private HashMap<String, TTPLeaderboard> mGoogleLeaderboards;
    /**
     * Shares instances with mGoogleAchievements. Step data written through the Google-id map after
     * loading is therefore visible when reportProgress looks an achievement up by game id.
     */
    private HashMap<String, TTPAchievement> mAchievements;
    private HashMap<String, TTPAchievement> mGoogleAchievements;
    private final JSONObject mConfig;
    private TTPAppInfo mAppInfo;
    private Activity mActivity;

    private TTPGoogleSignInService mTTPGoogleSignInService;
    /**
     * Pending-UI flags set when a show call has to sign in first. finishSignIn consumes one of
     * them, the leaderboard first, and onSignInFail clears both.
     */
    private boolean leaderboardSignIn;
    private String leaderboardSignInId;
    private boolean achievementsSignIn;


    /**
     * Request code passed to startActivityForResult for both the achievements and the leaderboard
     * screens.
     */
    private static final int RC_GAMES = 9002;
    private static final String TTP_SOCIAL_CONFIG_FILE = "social";
    private TTPSocialDelegate mDelegate;

    /**
     * TTPAppInfo, TTPAppLifeCycleMgr, TTPGoogleSignInService and TTPConfiguration are used without
     * null checks, so they must already be in the service map. TTPUnityMessenger may be absent.
     */
    public TTPSocial(TTPServiceManager.ServiceMap serviceMap, JSONObject socialData) {

        mAppInfo = (TTPAppInfo) serviceMap.getService(TTPAppInfo.class);
        mActivity = mAppInfo.getActivity();
        TTPAppLifeCycleMgr eventMgr = (TTPAppLifeCycleMgr) serviceMap.getService(TTPAppLifeCycleMgr.class);
        // The registered listener overrides none of the optional callbacks.
        eventMgr.register(new AppLifeCycleOptionalListener() {
        });

        mTTPGoogleSignInService = (TTPGoogleSignInService) serviceMap.getService(TTPGoogleSignInService.class);
        mTTPGoogleSignInService.addGoogleSignInListener(this, false);

        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) serviceMap.getService(TTPUnityMessenger.class);

        // A present Unity messenger routes sign-in results to Unity. Otherwise a native delegate
        // bound to the activity receives them.
        if(unityMessenger != null) {
            mDelegate = new TTPUnitySocialDelegate(unityMessenger);
        } else {
            mDelegate = new TTPNativeSocialDelegate(mActivity);
        }

        TTPConfiguration ttpConfiguration = (TTPConfiguration) serviceMap.getService(TTPConfiguration.class);
        mConfig = ttpConfiguration.getConfiguration(TTP_SOCIAL_CONFIG_FILE);
        // Must run after mConfig is assigned, because both setup methods read it.
        this.setupAchievements();
        this.setupLeaderboards();
    }

    /**
     * The maps are created before parsing, so they are non-null even when the config has no
     * "achievements" array. A JSONException stops the loop and is logged, keeping the entries
     * parsed before it. A repeated id overwrites the earlier entry.
     */
    private void setupAchievements() {
        mAchievements = new HashMap<>();
        mGoogleAchievements = new HashMap<>();
        try {
            JSONArray achievementsArr = this.mConfig.getJSONArray("achievements");
            for (int i = 0 ; i < achievementsArr.length() ; i ++) {
                JSONObject jsonObject = achievementsArr.getJSONObject(i);
                TTPAchievement achievement = new TTPAchievement(jsonObject);
                mAchievements.put(achievement.getGameId(), achievement);
                mGoogleAchievements.put(achievement.getGoogleId(), achievement);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setupAchievements", e);
        }
    }

    //region GoogleSignInListener implementation

    @Override
    public void onSignInSuccess(GoogleSignInAccount googleSignInAccount) {
        // Sign-in is not reported here. requestAchievements reports it through finishSignIn only
        // after the achievement load succeeds, or routes a failure to
        // handleSignInRequiredException.
        Log.d(TAG, "onSignInSuccess: ");
        mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(mActivity, googleSignInAccount);
        requestAchievements();
    }

    @Override
    public void onSignInFail() {
        // Clears the pending flags so a later successful sign-in does not unexpectedly open a
        // screen that was requested during this attempt.
        Log.d(TAG, "onSignInFail: ");
        leaderboardSignIn = false;
        achievementsSignIn = false;
        this.mDelegate.onSignIn(false);
    }

    @Override
    public void onSignOut() {
        if (this.mDelegate != null) {
            this.mDelegate.onSignOut();
        }
    }
    //endregion


    private void requestAchievements(){
        // load(true) asks Play Games for fresh data rather than cached data, so local step counts
        // start from the server state.
        Log.d(TAG, "requestAchievements: ");
        mAchievementsClient.load(true)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> annotatedData) {
                        Log.d(TAG, "requestAchievements:success: ");
                        AchievementBuffer achievements = annotatedData.get();

                        if(achievements != null) {
                            for(Achievement achievement: achievements) {
                                // Non-incremental achievements keep isIncremental false, which
                                // makes reportProgress unlock them outright at 100 instead of
                                // incrementing.
                                if(achievement.getType() != Achievement.TYPE_INCREMENTAL) {
                                    continue;
                                }
                                // Achievements not listed in the config are ignored.
                                TTPAchievement ttpAchievement = mGoogleAchievements.get(achievement.getAchievementId());
                                if(ttpAchievement != null) {
                                    ttpAchievement.setCurrentSteps(achievement.getCurrentSteps());
                                    ttpAchievement.setTotalSteps(achievement.getTotalSteps());
                                    ttpAchievement.setIncremental(true);
                                }
                            }
                            // The AchievementBuffer must be released once its entries have been
                            // copied into the TTPAchievement objects.
                            achievements.release();
                        }
                        // Runs even when the buffer is null, so sign-in still completes without
                        // step data.
                        finishSignIn();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "requestAchievements::load::onFailure:", e);
                        handleSignInRequiredException(e);
                    }
                });

    }
    /**
     * Same pattern as setupAchievements: maps always exist, and parsing stops at the first bad
     * entry or a missing "leaderboards" array.
     */
    private void setupLeaderboards() {
        mLeaderboards = new HashMap<>();
        mGoogleLeaderboards = new HashMap<>();
        try {
            JSONArray leaderboardArr = this.mConfig.getJSONArray("leaderboards");
            for (int i = 0 ; i < leaderboardArr.length() ; i ++) {
                JSONObject jsonObject = leaderboardArr.getJSONObject(i);
                TTPLeaderboard leaderboard = new TTPLeaderboard(jsonObject);
                mLeaderboards.put(leaderboard.getGameId(), leaderboard);
                mGoogleLeaderboards.put(leaderboard.getGoogleId(), leaderboard);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setupLeaderboards", e);
        }
    }

    /**
     * Answers at once when disabled (false) or already signed in (true). Otherwise the result
     * arrives later through onSignInSuccess or onSignInFail.
     */
    @Override
    public void signIn(boolean force) {
        Log.d(TAG, "signIn::force: " + force);
        if(!enabled()){
            if (this.mDelegate != null) {
                this.mDelegate.onSignIn(false);
            }
            return;
        }

        if (isSignedIn()) {
            if (this.mDelegate != null) {
                this.mDelegate.onSignIn(true);
            }
            return;
        }

        mTTPGoogleSignInService.signIn(force);
    }

    @Override
    public void signOut() {
        // Completion is reported back through onSignOut from the sign-in service.
        mTTPGoogleSignInService.signOut();
    }

    /**
     * Each flag is cleared before its show call, so the resumed request runs once. If it still
     * finds no sign-in it sets the flag again and starts a new attempt.
     */
    private void finishSignIn() {
        if (this.mDelegate != null) {
            this.mDelegate.onSignIn(true);
        }
        if(leaderboardSignIn) {
            leaderboardSignIn = false;
            showLeaderboard(leaderboardSignInId);
        } else if(achievementsSignIn) {
            achievementsSignIn = false;
            showAchievements();
        }
    }

    @Override
    public boolean isSignedIn() {
        return mTTPGoogleSignInService.isSignedIn();
    }

    /**
     * The answer depends only on whether the sign-in service is enabled, not on the current
     * sign-in state.
     */
    @Override
    public boolean shouldShowSignInButton() {
        Log.d(TAG, "shouldShowSignInButton: ");
        return enabled();
    }

    /**
     * progress is a percentage. Example: totalSteps 50, currentSteps 10, progress 40 gives a
     * target of 20, so the achievement is incremented by 10 and currentSteps becomes 20. A target
     * at or below currentSteps sends nothing, so steps never go down. Unknown ids are ignored.
     */
    @Override
    public void reportProgress(String achievementID, double progress) {
        if(!enabled() || !isSignedIn()) return ;
        Log.d(TAG, "reportProgress::achievementID: " + achievementID + " progress: " + progress);
        TTPAchievement achievement = mAchievements.get(achievementID);
        if(achievement == null) {
            achievement = mGoogleAchievements.get(achievementID);
        }
        if(achievement != null) {
            if(achievement.isIncremental()) {
                int targetSteps = calculateTargetSteps(achievement.getTotalSteps(), progress);
                int steps = calculateProgress(achievement.getCurrentSteps(), targetSteps);
                if (steps > 0) {
                    mAchievementsClient.increment(achievement.getGoogleId(), steps);
                    // The local count is updated right away without waiting for the increment
                    // task, so repeated reports send only the difference.
                    achievement.setCurrentSteps(targetSteps);
                }
            } else {
                if(progress >= 100) {
                    mAchievementsClient.unlock(achievement.getGoogleId());
                }
            }
        }
    }

    /**
     * Can be zero or negative when progress has not moved past the recorded steps. The caller
     * sends only positive values.
     */
    private int calculateProgress(int currentSteps, int targetSteps) {
        return targetSteps - currentSteps;
    }

    /**
     * Rounds half up. Example: totalSteps 3 and progress 50 give 1.5, which becomes 2. A total of
     * 0 always yields 0.
     */
    private int calculateTargetSteps(int totalSteps, double progress) {
        double target = (progress * totalSteps) / 100;
        return (int) Math.round(target);
    }

    /**
     * Does nothing when disabled. When signed out it marks the request as pending and forces
     * sign-in, and finishSignIn opens the screen afterwards.
     */
    @Override
    public void showAchievements() {
        if(!enabled()) {
            return;
        }
        Log.d(TAG, "showAchievements: ");
        if(!isSignedIn()) {
            achievementsSignIn = true;
            signIn(true);
            return;
        }
        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_GAMES);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "showAchievements::onFailure:", e);
                        handleSignInRequiredException(e);
                    }
                });
    }

    /**
     * Acts only on an ApiException whose status is SIGN_IN_REQUIRED or 26504. Status 26504, or a
     * previously canceled sign-in, ends in onSignInFail. Otherwise a forced sign-in is retried.
     * All other errors are only logged.
     */
    private void handleSignInRequiredException(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            int statusCode = apiException.getStatusCode();
            Log.w(TAG, "handleSignInRequiredException::statusCode: " + statusCode);
            if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED ||
                        statusCode == 26504) {
                if(mTTPGoogleSignInService.signInWasCanceled() || statusCode == 26504) {
                    onSignInFail();
                } else {
                    mTTPGoogleSignInService.signIn(true);
                }
            }
        }
    }

    /**
     * Looks up by game id only, not Google id. Returns an empty string when the id is unknown or
     * serialization fails.
     */
    public String getAchievementInfo(String achievementId) {
        if(mAchievements != null && mAchievements.containsKey(achievementId)) {
            try {
                return mAchievements.get(achievementId).toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void resetAllAchievements() {
    }

    /**
     * Serializes every configured achievement keyed by game id, in HashMap order, which is
     * unspecified. Entries that fail to serialize are skipped.
     */
    public String getAllAchievements() {
        JSONArray allAchievementsArr = new JSONArray();
        for(TTPAchievement achievement : mAchievements.values()){
            try {
                allAchievementsArr.put(achievement.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allAchievementsArr.toString();
    }

    /**
     * The score is dropped silently unless the service is enabled and signed in. The submit is not
     * followed up with any listener.
     */
    @Override
    public void setPlayerScore(long score, String leaderboardId) {
        if(!enabled() || !isSignedIn()){
            return;
        }
        Log.d(TAG, "setPlayerScore::leaderboardId: " + leaderboardId + " score: " + score);

        TTPLeaderboard leaderboard = mLeaderboards.get(leaderboardId);
        if(leaderboard == null) {
            leaderboard = mGoogleLeaderboards.get(leaderboardId);
        }
        if(leaderboard != null) {
            mLeaderboardsClient.submitScore(leaderboard.getGoogleId(), score);
        }
    }

    /**
     * A null or unrecognized id opens the screen listing all leaderboards instead of a single one.
     * When signed out, the id is saved so finishSignIn can reopen the same leaderboard.
     */
    @Override
    public void showLeaderboard(String leaderboardId) {
        if(!enabled()) return;

        Log.d(TAG, "showLeaderboard::leaderboardId: " + leaderboardId);

        if(!isSignedIn()) {
            leaderboardSignIn = true;
            leaderboardSignInId = leaderboardId;
            signIn(true);
            return;
        }
        TTPLeaderboard leaderboard = null;
        if(leaderboardId != null) {
            leaderboard = mLeaderboards.get(leaderboardId);
            if(leaderboard == null) {
                leaderboard = mGoogleLeaderboards.get(leaderboardId);
            }
        }
        // The same success and failure handlers serve both the single-leaderboard intent and the
        // all-leaderboards intent.
        OnSuccessListener<Intent> onSuccessListener = new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                mActivity.startActivityForResult(intent, RC_GAMES);
            }
        };
        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "showLeaderboard::onFailure:", e);
                handleSignInRequiredException(e);
            }
        };
        if(leaderboard != null) {
            mLeaderboardsClient.getLeaderboardIntent(leaderboard.getGoogleId())
                    .addOnSuccessListener(onSuccessListener)
                    .addOnFailureListener(onFailureListener);
        } else {
            mLeaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(onSuccessListener)
                    .addOnFailureListener(onFailureListener);
        }
    }

    /**
     * Enablement is owned by the sign-in service, so every public entry point follows its setting.
     */
    private boolean enabled() {
        return mTTPGoogleSignInService.enabled();
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("1.0");
    }

}
