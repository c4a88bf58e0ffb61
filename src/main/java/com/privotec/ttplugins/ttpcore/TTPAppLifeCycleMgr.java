/*
 * Passes each lifecycle event to every registered AppLifeCycleOptionalListener in registration
 * order, and onResume also gets the session state. The list is copy-on-write, so each loop walks a
 * snapshot, and a listener registered during a callback is first called on the next event.
 */
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTPAppLifeCycleMgr {
    private final List<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<>();

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    public void onStart() {
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onStart();
        }
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onResume(sessionState);
        }
    }

    public void onPaused() {
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onPaused();
        }
    }

    public void onStop() {
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onStop();
        }
    }

    public void onDestroy() {
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onDestroy();
        }
    }

    public boolean onBackPressed() {
        boolean handled = false;
        for (AppLifeCycleOptionalListener listener : mListeners) {
            // |= calls every listener even after one has handled the press: false, true, false
            // calls all three and returns true, and no listeners gives false.
            handled |= listener.onBackPressed();
        }
        return handled;
    }
}
