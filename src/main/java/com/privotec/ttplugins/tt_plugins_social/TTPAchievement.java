/*
 * Holds one configured achievement: a game-side id, its Google Play Games id and a description,
 * built either directly or from a JSON config entry. The step fields and the incremental flag
 * start at zero and false and are set later through setters. toJson writes back only the three
 * strings, so step state never appears in the serialized form.
 */
package com.privotec.ttplugins.tt_plugins_social;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPAchievement {

    private static final String DESCRIPTION_KEY = "description";
    private static final String GOOGLE_ID_KEY = "googleId";
    private static final String GAME_ID_KEY = "gameId";

    private String gameId;
    private String googleId;
    private String description;

    /**
     * Filled in from loaded Play Games data, and only for incremental achievements. isIncremental
     * stays false until then.
     */
    private int currentSteps;
    private int totalSteps;
    private boolean isIncremental;

    public TTPAchievement(String gameId, String googleId, String description) {
        this.gameId = gameId;
        this.googleId = googleId;
        this.description = description;
    }

    /**
     * gameId and googleId are required, and getString throws JSONException if either is missing. A
     * missing description becomes an empty string instead of failing.
     */
    public TTPAchievement(JSONObject jsonObject) throws JSONException {
        this(jsonObject.getString(GAME_ID_KEY),
                jsonObject.getString(GOOGLE_ID_KEY),
                jsonObject.optString(DESCRIPTION_KEY, ""));
    }

    public String getGameId() {
        return gameId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getDescription() {
        return description;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public void setCurrentSteps(int currentSteps) {
        this.currentSteps = currentSteps;
    }

    public boolean isIncremental() {
        return isIncremental;
    }

    public void setIncremental(boolean incremental) {
        isIncremental = incremental;
    }

    /**
     * Only description and the two ids are written. currentSteps, totalSteps and isIncremental are
     * left out, so a round trip through the JSON constructor resets them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put(DESCRIPTION_KEY, description);
        ret.put(GOOGLE_ID_KEY, googleId);
        ret.put(GAME_ID_KEY, gameId);
        return ret;
    }

}
