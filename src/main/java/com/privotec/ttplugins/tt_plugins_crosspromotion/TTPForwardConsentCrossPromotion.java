/*
 * Forwards the user's privacy consent to the Chartboost SDK and reports it to analytics, skipping
 * calls whose consent has not changed. setConsent packs three flags into a small bit mask and
 * compares it with the mask kept on the single shared instance. Only when the mask differs does it
 * store the new mask and call setConsentChartboost. That method adds a CCPA or GDPR consent
 * object, and a COPPA object for under-age users, then calls forwardConsentMode to log a
 * "forwardConsentMode" event.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.COPPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPForwardConsentCrossPromotion {
    private static final String TAG = TTPForwardConsentCrossPromotion.class.getSimpleName();

    private static TTPForwardConsentCrossPromotion instance = null;
    /**
     * Starts at -1, which no packed mask (0 to 7) can equal, so the first setConsent call always
     * goes through.
     */
    private int mConsentMode = -1;

    //region constructor
    private TTPForwardConsentCrossPromotion() {
    }

    public static TTPForwardConsentCrossPromotion sharedInstance() {
        if (instance == null) {
            synchronized (TTPForwardConsentCrossPromotion.class) {
                if (instance == null) {
                    instance = new TTPForwardConsentCrossPromotion();
                }
            }
        }

        return instance;
    }

    //endregion

    //region set consent
    protected void setConsent(Context context, boolean gotConsent, boolean isUnderAge, String version, boolean isConsentRequired, boolean isCCPA, Analytics analytics) {
        // Example: consent given, not under age, CCPA gives 1 | 0 | 4 = 5. version and
        // isConsentRequired are not in the mask, so a call that changes only those is skipped.
        int consentMode = (gotConsent ? 1 : 0) | (isUnderAge ? 2 : 0) | (isCCPA ? 4 : 0);
        if (mConsentMode == consentMode) {
            Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
            return;
        }

        // Stored before forwarding, so an identical call made during or after forwarding returns
        // early.
        mConsentMode = consentMode;
        setConsentChartboost(context, gotConsent, isUnderAge, isConsentRequired, isCCPA, analytics);
    }

    private void setConsentChartboost(Context context, boolean gotConsent, boolean isUnderAge, boolean isConsentRequired, boolean isCCPA, Analytics analytics) {
        Log.d(TAG, "setConsentChartboost gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));

        // Exactly one of CCPA or GDPR is sent per call; every non-CCPA call uses the GDPR object.
        if (true == isCCPA){
            CCPA.CCPA_CONSENT optInSale = gotConsent ? CCPA.CCPA_CONSENT.OPT_IN_SALE : CCPA.CCPA_CONSENT.OPT_OUT_SALE;
            CCPA ccpa = new CCPA(optInSale);
            Chartboost.addDataUseConsent(context, ccpa);
        }else {
            GDPR.GDPR_CONSENT gdprConsent = gotConsent ? GDPR.GDPR_CONSENT.BEHAVIORAL : GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
            GDPR gdpr = new GDPR(gdprConsent);
            Chartboost.addDataUseConsent(context, gdpr);
        }

        // A COPPA object is added only for under-age users; other calls add none.
        if (isUnderAge) {
            COPPA coppa = new COPPA(true);
            Chartboost.addDataUseConsent(context, coppa);
        }

        forwardConsentMode(analytics, "chartboost", isUnderAge, gotConsent, isConsentRequired);
    }
    //endregion

    private void forwardConsentMode(Analytics analytics, String mediationNetwork, boolean isUnderAge, boolean gotConsent, boolean isConsentRequired) {
        // With no analytics, Chartboost has already been updated and only the report is skipped.
        if (null == analytics) {
            return;
        }

        try {
            JSONObject args = new JSONObject();
            args.put("adNetwork", mediationNetwork);
            args.put("isConsentRequired", isConsentRequired);
            args.put("isUnderAge", isUnderAge);
            args.put("requestPersonalizedAds", gotConsent);

            analytics.logEvent(1L, "forwardConsentMode", args, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
