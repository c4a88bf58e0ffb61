/*
 * Loads named JSON configurations from the app's assets under ttp/configurations and caches them
 * by name: getConfiguration("social") reads ttp/configurations/social.json once, and later calls
 * return the same object.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConfiguration {
    private static final String TAG = TTPConfiguration.class.getSimpleName();
    private static final String CONFIGURATIONS_DIR = "ttp/configurations/";

    private final Context mContext;
    private final Map<String, JSONObject> mConfigurations = new HashMap<>();

    public TTPConfiguration(Context context) {
        mContext = context;
    }

    public synchronized JSONObject getConfiguration(String name) {
        JSONObject configuration = mConfigurations.get(name);
        if (configuration == null) {
            configuration = readConfiguration(name);
            // The empty object returned for a missing or unreadable file is cached too, so the
            // file is not read again; synchronized keeps two first calls from both reading it.
            mConfigurations.put(name, configuration);
        }
        return configuration;
    }

    private JSONObject readConfiguration(String name) {
        String path = CONFIGURATIONS_DIR + name + ".json";
        try (InputStream is = mContext.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            Log.d(TAG, "readConfiguration: loaded " + path);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.d(TAG, "readConfiguration: no configuration " + path);
        } catch (JSONException e) {
            Log.e(TAG, "readConfiguration: can't parse " + path + ": " + e.getMessage());
        }
        // Callers never get null: a missing asset is logged at debug level and bad JSON as an
        // error, and both give {}.
        return new JSONObject();
    }
}
