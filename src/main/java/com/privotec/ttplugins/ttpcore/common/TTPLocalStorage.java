/*
 * Gives typed get and set over one private SharedPreferences file shared by all instances; writes
 * use apply, so later reads see them at once while the disk write runs in the background.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "TTPLocalStorage";

    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Null when the key was never set or was deleted.
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    /**
     * After delete, the typed getters return their defaults.
     */
    public void delete(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
