// Stand-in for Google Mobile Ads' LoadAdError (the ads SDK is not served here): a load error with its response info (may be null).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    private final ResponseInfo mResponseInfo;

    public LoadAdError(int code, String message, String domain, ResponseInfo responseInfo) {
        super(code, message, domain);
        mResponseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * The SDK's also prints the domain.
     */
    @Override
    public String toString() {
        return "{\"Code\": " + getCode() + ", \"Message\": \"" + getMessage() + "\", \"Response Info\": " + mResponseInfo + "}";
    }
}
