/*
 * Holds one configured leaderboard as a game-side id, a Google Play Games id and a description. It
 * is built directly or from a JSON entry, and toJson writes the same three keys back out.
 */
package com.privotec.ttplugins.tt_plugins_social;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPLeaderboard {

    private static final String DESCRIPTION_KEY = "description";
    private static final String GOOGLE_ID_KEY = "googleId";
    private static final String GAME_ID_KEY = "gameId";

    private String gameId;
    private String googleId;
    private String description;

    public TTPLeaderboard(String gameId, String googleId, String description) {
        this.gameId = gameId;
        this.googleId = googleId;
        this.description = description;
    }

    /**
     * gameId and googleId must be present, or getString throws JSONException. The description
     * falls back to an empty string when absent.
     */
    public TTPLeaderboard(JSONObject jsonObject) throws JSONException {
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

    /**
     * Produces the same keys the JSON constructor reads, so its output can be parsed back into an
     * equal leaderboard.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put(DESCRIPTION_KEY, description);
        ret.put(GOOGLE_ID_KEY, googleId);
        ret.put(GAME_ID_KEY, gameId);
        return ret;
    }

}
