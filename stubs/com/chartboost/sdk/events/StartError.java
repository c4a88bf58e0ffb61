// Stand-in for Chartboost's StartError (the ads SDK is not served here): a start without app id or signature.
package com.chartboost.sdk.events;

public final class StartError {
    public enum Code {
        INVALID_CREDENTIALS
    }

    private final Code mCode;

    public StartError(Code code) {
        mCode = code;
    }

    @Override
    public String toString() {
        return "StartError(code=" + mCode + ")";
    }
}
