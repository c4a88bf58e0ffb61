// Stand-in for Google Mobile Ads' ResponseInfo (the ads SDK is not served here): which mediation adapter served an ad.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class ResponseInfo {
    private final String mMediationAdapterClassName;
    private final AdapterResponseInfo mLoadedAdapterResponseInfo;
    private final List<AdapterResponseInfo> mAdapterResponses;
    private final Bundle mResponseExtras;

    public ResponseInfo(String mediationAdapterClassName, AdapterResponseInfo loadedAdapterResponseInfo,
                        List<AdapterResponseInfo> adapterResponses, Bundle responseExtras) {
        mMediationAdapterClassName = mediationAdapterClassName;
        mLoadedAdapterResponseInfo = loadedAdapterResponseInfo;
        mAdapterResponses = new ArrayList<>(adapterResponses);
        mResponseExtras = responseExtras;
    }

    public String getMediationAdapterClassName() {
        return mMediationAdapterClassName;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return mLoadedAdapterResponseInfo;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return mAdapterResponses;
    }

    public Bundle getResponseExtras() {
        return mResponseExtras;
    }

    @Override
    public String toString() {
        // The SDK's JSON also holds the response id, loaded adapter response and response extras;
        // this stub's has only these two.
        return "{\"Mediation Adapter Class Name\": \"" + mMediationAdapterClassName + "\", \"Adapter Responses\": " + mAdapterResponses + "}";
    }
}
