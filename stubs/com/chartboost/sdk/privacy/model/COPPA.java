// Stand-in for Chartboost's COPPA (the ads SDK is not served here): whether the user is a child (COPPA).
package com.chartboost.sdk.privacy.model;

public final class COPPA extends DataUseConsent {
    public static final String COPPA_STANDARD = "coppa";

    public COPPA(boolean isChildDirected) {
        super(COPPA_STANDARD, isChildDirected);
    }
}
