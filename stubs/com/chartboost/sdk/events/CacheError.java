// Stand-in for Chartboost's CacheError (the ads SDK is not served here): an ad cached before Chartboost started.
package com.chartboost.sdk.events;

public final class CacheError {
    public enum Code {
        /**
         * Only SESSION_NOT_STARTED here. Chartboost's CacheError.Code lists more causes.
         */
        SESSION_NOT_STARTED
    }

    private final Code mCode;

    public CacheError(Code code) {
        mCode = code;
    }

    @Override
    public String toString() {
        return "CacheError(code=" + mCode + ")";
    }
}
