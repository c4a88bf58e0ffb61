// Stand-in for Chartboost's LoggingLevel (the ads SDK is not served here).
package com.chartboost.sdk;

public enum LoggingLevel {
    /**
     * Only ALL here. Chartboost's LoggingLevel also has INTEGRATION and NONE.
     */
    ALL
}
