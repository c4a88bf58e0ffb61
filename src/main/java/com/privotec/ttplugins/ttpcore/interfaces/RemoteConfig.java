/*
 * Contract for remote parameters: each listener names the parameters it wants and receives them as
 * one JSON object when ready.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

import java.util.Set;

public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject parameters);
    }

    boolean isEnabled();

    void addListener(Listener listener, Set<String> parameterNames);
}
