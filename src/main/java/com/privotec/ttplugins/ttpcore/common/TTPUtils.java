/*
 * Static helpers shared by ad code. The main path is sendAdLoadedInfo, which turns each adapter
 * class name into an "admob-<network>" label through convertAdMobMedName and logs the labels with
 * their latencies as one adLoadedInfo event.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPUtils {
    private static final String TAG = TTPUtils.class.getSimpleName();

    // "admob" last: a third-party network named anywhere wins over AdMob itself.
    private static final String[] MEDIATION_NETWORKS = {"adcolony", "applovin", "facebook",
            "ironsource", "unity", "vungle", "inmobi", "chartboost", "mintegral", "pangle", "admob"};

    public static String parseServiceVersion(String version) {
        // Only surrounding whitespace is removed; null stays null.
        return version != null ? version.trim() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String convertAdMobMedName(String adapterClassName) {
        return convertAdMobMedName(adapterClassName, null);
    }

    public static String convertAdMobMedName(String adapterClassName, String adSourceName) {
        // Null names count as empty, and the first listed network found in either lowercased name
        // wins, so "com.google.ads.mediation.unity.UnityAdapter" gives "admob-unity" and a name
        // that matches no entry gives "admob-unknown".
        String className = adapterClassName != null ? adapterClassName.toLowerCase(Locale.US) : "";
        String sourceName = adSourceName != null ? adSourceName.toLowerCase(Locale.US) : "";
        for (String network : MEDIATION_NETWORKS) {
            if (className.contains(network) || sourceName.contains(network)) {
                return "admob-" + network;
            }
        }
        return "admob-unknown";
    }

    public static String convertPrecisionType(int precisionType) {
        switch (precisionType) {
            case 1:
                return "ESTIMATED";
            case 2:
                return "PUBLISHER_PROVIDED";
            case 3:
                return "PRECISE";
            // Any code outside 1 to 3, including 0 and negative values, maps to "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }

    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterLatencies, Analytics analytics) {
        if (analytics == null) {
            return;
        }
        try {
            // An empty list still logs the event, with an empty adapters array;
            // sendEmptyAdLoadedInfo relies on this.
            JSONArray adapters = new JSONArray();
            for (Pair<String, Long> adapter : adapterLatencies) {
                JSONObject entry = new JSONObject();
                // The one-argument overload matches only the class name, with no source name.
                entry.put("network", convertAdMobMedName(adapter.first));
                entry.put("latencyMillis", adapter.second);
                adapters.put(entry);
            }
            JSONObject params = new JSONObject();
            params.put("adType", adType);
            params.put("adapters", adapters);
            analytics.logEvent(4L, "adLoadedInfo", params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "sendAdLoadedInfo: can't create params: " + e.getMessage());
        }
    }

    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics) {
        sendAdLoadedInfo(adType, Collections.<Pair<String, Long>>emptyList(), analytics);
    }
}
