/*
 * Privacy state from TTIDProvider: consent as an enum and a string, a version, a CCPA flag, the
 * privacy map given to ad providers, and consent form listeners.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

import java.util.HashMap;

public interface PrivacySettings extends TTIDProvider {
    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }

    ConsentType getConsent();

    String getConsentStr();

    String getVersion();

    boolean isCcpaJurisdiction();

    HashMap<String, Object> getPrivacyMap();

    void addConsentFormListener(ConsentFormListener listener);
}
