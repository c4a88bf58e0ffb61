// Stand-in for Chartboost's GDPR (the ads SDK is not served here): a GDPR consent.
package com.chartboost.sdk.privacy.model;

public final class GDPR extends DataUseConsent {
    public static final String GDPR_STANDARD = "gdpr";

    public enum GDPR_CONSENT {
        NON_BEHAVIORAL, BEHAVIORAL
    }

    public GDPR(GDPR_CONSENT consent) {
        super(GDPR_STANDARD, consent);
    }
}
