// Stand-in for Chartboost's Chartboost (the ads SDK is not served here): start with app id and signature, remember the data use consents.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public final class Chartboost {
    private static final Map<String, DataUseConsent> sDataUseConsents = new HashMap<>();
    private static volatile boolean sSdkStarted = false;

    private Chartboost() {
    }

    /** Starts (posted to the main looper) when app id and signature are both non-empty; reports an error otherwise. */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
                callback.onStartCompleted(new StartError(StartError.Code.INVALID_CREDENTIALS));
                return;
            }
            sSdkStarted = true;
            callback.onStartCompleted(null);
        });
    }

    public static boolean isSdkStarted() {
        return sSdkStarted;
    }

    public static void setLoggingLevel(LoggingLevel loggingLevel) {
        // the stand-in writes no log of its own
    }

    public static synchronized void addDataUseConsent(Context context, DataUseConsent dataUseConsent) {
        sDataUseConsents.put(dataUseConsent.getPrivacyStandard(), dataUseConsent);
    }

    /** The last consent given for the standard (GDPR.GDPR_STANDARD, CCPA.CCPA_STANDARD, COPPA.COPPA_STANDARD), or null. */
    public static synchronized DataUseConsent getDataUseConsent(Context context, String privacyStandard) {
        return sDataUseConsents.get(privacyStandard);
    }
}
