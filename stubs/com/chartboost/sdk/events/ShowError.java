// Stand-in for Chartboost's ShowError (the ads SDK is not served here): an ad shown without a cached one.
package com.chartboost.sdk.events;

public final class ShowError {
    public enum Code {
        NO_CACHED_AD
    }

    private final Code mCode;

    public ShowError(Code code) {
        mCode = code;
    }

    @Override
    public String toString() {
        return "ShowError(code=" + mCode + ")";
    }
}
