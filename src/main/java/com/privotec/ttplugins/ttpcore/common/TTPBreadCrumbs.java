package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import java.util.ArrayDeque;

public class TTPBreadCrumbs {
    private static final String TAG = TTPBreadCrumbs.class.getSimpleName();
    private static final int MAX_CRUMBS = 50;

    private static final ArrayDeque<String> sCrumbs = new ArrayDeque<>();

    public static synchronized void writeBreadCrumb(String crumb) {
        if (sCrumbs.size() == MAX_CRUMBS) {
            sCrumbs.removeFirst();
        }
        sCrumbs.addLast(crumb);
        Log.d(TAG, crumb);
    }
}
