// Stand-in for Vungle's Vungle (the ads SDK is not served here): remembers the CCPA status it is given.
package com.vungle.warren;

public final class Vungle {
    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    private static volatile Consent sCCPAStatus = null;

    private Vungle() {
    }

    public static void updateCCPAStatus(Consent status) {
        sCCPAStatus = status;
    }

    /** The last CCPA status given, or null when none was. */
    public static Consent getCCPAStatus() {
        return sCCPAStatus;
    }
}
