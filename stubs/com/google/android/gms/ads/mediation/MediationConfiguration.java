// Stand-in for Google Mobile Ads' MediationConfiguration (the ads SDK is not served here): one ad unit's mediation settings given at initialisation.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
