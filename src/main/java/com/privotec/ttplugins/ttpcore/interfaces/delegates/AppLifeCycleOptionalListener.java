/*
 * Lifecycle callbacks with empty defaults, so subclasses override only the events they need; by
 * default a back press is reported as not handled.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

public abstract class AppLifeCycleOptionalListener {
    public void onStart() {
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    public void onPaused() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean onBackPressed() {
        return false;
    }
}
