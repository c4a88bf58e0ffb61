// Stand-in for Google Mobile Ads' mediation VersionInfo (the ads SDK is not served here): an adapter's or SDK's version.
package com.google.android.gms.ads.mediation;

public class VersionInfo {
    private final int mMajorVersion;
    private final int mMinorVersion;
    private final int mMicroVersion;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
        mMicroVersion = microVersion;
    }
}
