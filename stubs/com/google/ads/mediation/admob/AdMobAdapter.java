// Stand-in for Google Mobile Ads' AdMobAdapter: only the class that keys the AdMob network
// extras (e.g. "npa") in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
