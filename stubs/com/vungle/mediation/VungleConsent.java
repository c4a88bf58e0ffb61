// Stand-in for Vungle's AdMob adapter VungleConsent (the ads SDK is not served here): remembers the GDPR consent it is given.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public final class VungleConsent {
    private static Vungle.Consent sConsent = null;
    private static String sConsentMessageVersion = null;

    private VungleConsent() {
    }

    public static synchronized void updateConsentStatus(Vungle.Consent consentStatus, String consentMessageVersion) {
        sConsent = consentStatus;
        sConsentMessageVersion = consentMessageVersion;
    }

    /** The last consent given, or null when none was. */
    public static synchronized Vungle.Consent getCurrentVungleConsent() {
        return sConsent;
    }

    public static synchronized String getCurrentVungleConsentMessageVersion() {
        return sConsentMessageVersion;
    }
}
