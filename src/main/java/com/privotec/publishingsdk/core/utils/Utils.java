/*
 * Static helpers: a package check through PackageManager, and an advertising id fetched on a
 * background thread, cached and read from any thread.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * volatile, so an id written by the fetch thread is seen by threads that call
     * getAdvertisingId.
     */
    private static volatile String sAdvertisingId;

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Asks Google Play services off the main thread (the call blocks); getAdvertisingId() returns the id from then on.
    public static void fetchAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call starts a new thread and overwrites the id; after a failure the
                    // earlier value stays.
                    sAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    Log.d(TAG, "fetchAdvertisingId: got the advertising id");
                } catch (Exception e) {
                    Log.e(TAG, "fetchAdvertisingId: failed. exception - " + e.getMessage());
                }
            }
        }).start();
    }

    // null until fetchAdvertisingId got it.
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }
}
