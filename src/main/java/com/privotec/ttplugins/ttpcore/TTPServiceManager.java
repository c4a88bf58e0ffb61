/*
 * Builds one class-keyed map of services and shares it with everything it starts. The core helpers
 * go in first: app info, configuration, local storage, session and lifecycle managers,
 * connectivity, Google sign-in, and the Unity messenger when one is given. Then each listed
 * plug-in is built by reflection with that same map and the "global" configuration. Plug-ins are
 * built in list order, so a constructor can fetch the core helpers and any earlier plug-in that
 * started. Activity callbacks are then forwarded to these helpers; onResume passes the session
 * manager's result to the lifecycle manager.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The start of the SDK: the game's Activity creates it (with its Unity messenger, or null for a plain Android app)
// and passes its lifecycle on. It starts each plug-in service whose class is present and whose configuration is shipped.
public class TTPServiceManager {
    private static final String TAG = TTPServiceManager.class.getSimpleName();
    /**
     * Only interfaces declared in exactly this package become extra lookup keys; subpackages such
     * as internal or delegates fail the string comparison.
     */
    private static final String INTERFACES_PACKAGE = "com.privotec.ttplugins.ttpcore.interfaces";

    // plug-in service class and the name of the configuration that turns it on
    private static final String[][] PLUGIN_SERVICES = {
            {"com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl", "openads"},
            {"com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionImpl", "crossPromotion"},
            {"com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialImpl", "interstitials"},
            {"com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl", "rewardedAds"},
            {"com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignImpl", "nativeCampaign"},
            {"com.privotec.ttplugins.tt_plugins_social.TTPSocial", "social"},
    };

    /**
     * Holds one object per key class: putting an existing key replaces its object, and getService
     * returns null for a key never put, so callers cast and null-check.
     */
    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public Object getService(Class<?> serviceClass) {
            return mServices.get(serviceClass);
        }

        public void put(Class<?> serviceClass, Object service) {
            mServices.put(serviceClass, service);
        }
    }

    /**
     * This is the caller's map, not a copy, so every started plug-in and every caller of
     * getServiceMap shares the same entries.
     */
    private final ServiceMap mServices;
    private final TTPSessionMgr mSessionMgr;
    private final TTPAppLifeCycleMgr mLifeCycleMgr;
    private final TTPGoogleSignInService mGoogleSignInService;

    public TTPServiceManager(Activity activity, TTPUnityMessenger unityMessenger) {
        this(activity, unityMessenger, new ServiceMap());
    }

    // services may already hold the game's other TTPlugins services (Analytics, Billing, ...) and its own TTPConfiguration.
    public TTPServiceManager(Activity activity, TTPUnityMessenger unityMessenger, ServiceMap services) {
        mServices = services;
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        // A configuration already in the map is kept, so a caller can supply its own, as the tests
        // do; otherwise one is read from the Activity.
        TTPConfiguration configuration = (TTPConfiguration) services.getService(TTPConfiguration.class);
        if (configuration == null) {
            configuration = new TTPConfiguration(activity);
        }
        mSessionMgr = new TTPSessionMgr(localStorage);
        mLifeCycleMgr = new TTPAppLifeCycleMgr();
        mGoogleSignInService = new TTPGoogleSignInService(activity, configuration);
        // Core helpers go in before any plug-in starts, so plug-in constructors can fetch them
        // from the map.
        mServices.put(TTPAppInfo.class, new TTPAppInfo(activity));
        mServices.put(TTPConfiguration.class, configuration);
        mServices.put(TTPLocalStorage.class, localStorage);
        mServices.put(TTPSessionMgr.class, mSessionMgr);
        mServices.put(TTPAppLifeCycleMgr.class, mLifeCycleMgr);
        mServices.put(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        mServices.put(TTPGoogleSignInService.class, mGoogleSignInService);
        TTPHouseInterstitialFactory.getInstance().setActivity(activity);
        // With a null messenger there is no entry, so getService(TTPUnityMessenger.class) returns
        // null.
        if (unityMessenger != null) {
            mServices.put(TTPUnityMessenger.class, unityMessenger);
        }

        JSONObject globalConfig = configuration.getConfiguration("global");
        for (String[] plugin : PLUGIN_SERVICES) {
            // A plug-in starts only if its configuration has at least one key: {} has length 0 and
            // is skipped, while {"chartboostSignature": "sig"} alone is enough.
            if (configuration.getConfiguration(plugin[1]).length() > 0) {
                startService(plugin[0], globalConfig);
            }
        }
    }

    /**
     * A class absent from the build is logged and skipped. A class lacking a public (ServiceMap,
     * JSONObject) constructor, or whose constructor throws, ends in IllegalStateException, which
     * aborts the manager's constructor.
     */
    private void startService(String className, JSONObject globalConfig) {
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "startService: not in this build: " + className);
            return;
        }
        try {
            Object service = serviceClass.getConstructor(ServiceMap.class, JSONObject.class)
                    .newInstance(mServices, globalConfig);
            mServices.put(serviceClass, service);
            // getInterfaces lists only directly declared interfaces. Each top-level one from the
            // interfaces package becomes a second key, so a plug-in implementing CrossPromotion is
            // found by getService(CrossPromotion.class). A later plug-in with the same interface
            // replaces the earlier entry, and nested ones such as Elephant.Listener are excluded.
            for (Class<?> implemented : serviceClass.getInterfaces()) {
                if (implemented.getEnclosingClass() == null && implemented.getPackage().getName().equals(INTERFACES_PACKAGE)) {
                    mServices.put(implemented, service);
                }
            }
            Log.d(TAG, "startService: started " + className);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("failed to start " + className, e);
        }
    }

    public Object getService(Class<?> serviceClass) {
        return mServices.getService(serviceClass);
    }

    public ServiceMap getServiceMap() {
        return mServices;
    }

    //region activity lifecycle, passed on by the game
    public void onStart() {
        mLifeCycleMgr.onStart();
    }

    public void onResume() {
        mLifeCycleMgr.onResume(mSessionMgr.onResume());
    }

    public void onPause() {
        mSessionMgr.onPause();
        mLifeCycleMgr.onPaused();
    }

    public void onStop() {
        mLifeCycleMgr.onStop();
    }

    /**
     * Call once: this unregisters the connectivity receiver, and Android's unregisterReceiver
     * throws IllegalArgumentException for a receiver no longer registered.
     */
    public void onDestroy() {
        ((TTPConnectivityManager) mServices.getService(TTPConnectivityManager.class)).onDestroy();
        mLifeCycleMgr.onDestroy();
    }

    public boolean onBackPressed() {
        return mLifeCycleMgr.onBackPressed();
    }

    /**
     * Only the Google sign-in service receives activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mGoogleSignInService.onActivityResult(requestCode, resultCode, data);
    }
    //endregion
}
