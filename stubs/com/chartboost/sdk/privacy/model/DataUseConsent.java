// Stand-in for Chartboost's DataUseConsent (the ads SDK is not served here): a consent for one privacy standard.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
    private final String mPrivacyStandard;
    private final Object mConsent;

    protected DataUseConsent(String privacyStandard, Object consent) {
        mPrivacyStandard = privacyStandard;
        mConsent = consent;
    }

    public String getPrivacyStandard() {
        return mPrivacyStandard;
    }

    /** The consent given: a GDPR.GDPR_CONSENT, a CCPA.CCPA_CONSENT or a Boolean (COPPA). */
    public Object getConsent() {
        return mConsent;
    }
}
