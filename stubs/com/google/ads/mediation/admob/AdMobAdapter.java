// Stand-in for Google Mobile Ads' AdMobAdapter (the ads SDK is not served here): only the class that keys AdMob's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
