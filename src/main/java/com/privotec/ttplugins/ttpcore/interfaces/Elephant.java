/*
 * Lets callers register listeners that are told when installed apps are updated.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Elephant {
    interface Listener {
        void onInstalledAppsUpdated();
    }

    void addListener(Listener listener);
}
