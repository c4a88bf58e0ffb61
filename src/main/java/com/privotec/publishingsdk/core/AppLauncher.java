/*
 * One method picks an Intent by falling through three null checks in turn and starts it from the
 * given Activity, logging instead of throwing when nothing fits.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.Utils;

// Opens a promoted app: the app itself when installed, else its link, else its page in the store.
public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();
    private static final String STORE_AMAZON = "amazon";

    public void OpenAppImpl(String store, String bundleId, String url, Activity activity) {
        Intent intent = null;
        if (bundleId != null && Utils.isPackageInstalled(bundleId, activity)) {
            // getLaunchIntentForPackage returns null for a package with no launch activity; the
            // url and store steps below then still get their turn.
            intent = activity.getPackageManager().getLaunchIntentForPackage(bundleId);
        }
        if (intent == null && url != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (intent == null && bundleId != null) {
            String storeUrl = STORE_AMAZON.equals(store) ? "amzn://apps/android?p=" : "market://details?id=";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl + bundleId));
        }
        // Reached only when url and bundleId are both null.
        if (intent == null) {
            Log.e(TAG, "OpenAppImpl: nothing to open");
            return;
        }
        Log.d(TAG, "OpenAppImpl: " + intent);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenAppImpl: no app can open " + intent + ". exception - " + e.getMessage());
        }
    }
}
