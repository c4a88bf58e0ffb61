// Stand-in for ironSource's IronSource (the ads SDK is not served here): remembers the consent and meta data it is given.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public final class IronSource {
    private static final Map<String, String> sMetaData = new HashMap<>();
    private static Boolean sConsent = null;

    private IronSource() {
    }

    public static synchronized void setConsent(boolean consent) {
        sConsent = consent;
    }

    /** The last consent given, or null when none was. */
    public static synchronized Boolean getConsent() {
        return sConsent;
    }

    public static synchronized void setMetaData(String key, String value) {
        sMetaData.put(key, value);
    }

    /** The last value set for the key, or null. */
    public static synchronized String getMetaData(String key) {
        return sMetaData.get(key);
    }
}
