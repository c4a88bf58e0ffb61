// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served here): initialisation and the global request configuration.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

/**
 * Unlike the Google Mobile Ads SDK, initialize starts nothing here and ignores the context; it
 * always reports one entry, READY, timed only by the wait for the posted task.
 */
public final class MobileAds {
    private static RequestConfiguration sRequestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /** Reports once, posted to the main looper, that the AdMob adapter is ready. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final long start = System.currentTimeMillis();
        StandInAdNetwork.post(() -> {
            final int latency = (int) (System.currentTimeMillis() - start);
            AdapterStatus ready = new AdapterStatus() {
                @Override
                public State getInitializationState() {
                    return State.READY;
                }

                @Override
                public String getDescription() {
                    return "Ready";
                }

                @Override
                public int getLatency() {
                    return latency;
                }
            };
            Map<String, AdapterStatus> statusMap = Collections.singletonMap(MobileAds.class.getName(), ready);
            InitializationStatus status = () -> statusMap;
            if (listener != null) {
                listener.onInitializationComplete(status);
            }
        });
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return sRequestConfiguration;
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        sRequestConfiguration = requestConfiguration;
    }
}
