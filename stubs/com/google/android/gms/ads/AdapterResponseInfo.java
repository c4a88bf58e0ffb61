// Stand-in for Google Mobile Ads' AdapterResponseInfo (the ads SDK is not served here): one mediation adapter's answer.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String mAdapterClassName;
    private final long mLatencyMillis;
    private final String mAdSourceName;
    private final String mAdSourceInstanceId;

    public AdapterResponseInfo(String adapterClassName, long latencyMillis, String adSourceName, String adSourceInstanceId) {
        mAdapterClassName = adapterClassName;
        mLatencyMillis = latencyMillis;
        mAdSourceName = adSourceName;
        mAdSourceInstanceId = adSourceInstanceId;
    }

    public String getAdapterClassName() {
        return mAdapterClassName;
    }

    public long getLatencyMillis() {
        return mLatencyMillis;
    }

    public String getAdSourceName() {
        return mAdSourceName;
    }

    public String getAdSourceInstanceId() {
        return mAdSourceInstanceId;
    }

    @Override
    public String toString() {
        // The SDK's JSON also lists ad source ids, credentials and ad error; this stub's gives
        // only three fields.
        return "{\"Adapter\": \"" + mAdapterClassName + "\", \"Latency\": " + mLatencyMillis
                + ", \"Ad Source Name\": \"" + mAdSourceName + "\"}";
    }
}
