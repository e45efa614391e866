// Stand-in for Google Mobile Ads' InitializationStatus; the app does not read it.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
