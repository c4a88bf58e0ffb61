/*
 * Analytics interface for logging named events with JSON parameters, ending events by name and
 * accumulating revenue.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject params, boolean timed);

    void logEvent(long targets, String eventName, JSONObject params, boolean timed, boolean ttpInternal);

    void endLogEvent(String eventName, JSONObject params);

    void accumulateRevenue(float revenue);
}
