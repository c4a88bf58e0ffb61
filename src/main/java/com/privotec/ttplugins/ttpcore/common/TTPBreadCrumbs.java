/*
 * Breadcrumbs are only written to the debug log under this class's tag.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

public class TTPBreadCrumbs {
    private static final String TAG = TTPBreadCrumbs.class.getSimpleName();

    public static void writeBreadCrumb(String crumb) {
        Log.d(TAG, crumb);
    }
}
