// Stand-in for Unity Ads' MetaData (the ads SDK is not served here): values set and committed are kept where tests can read them.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> sCommitted = new HashMap<>();
    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    /**
     * Returns nothing, unlike the SDK's boolean-returning set.
     */
    public void set(String key, Object value) {
        mValues.put(key, value);
    }

    public void commit() {
        synchronized (sCommitted) {
            sCommitted.putAll(mValues);
        }
    }

    /** The last committed value for the key, or null. */
    public static Object getCommittedValue(String key) {
        synchronized (sCommitted) {
            return sCommitted.get(key);
        }
    }
}
