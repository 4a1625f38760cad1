// Stand-in for the Google Mobile Ads SDK (not served): why a load failed (loads never fail here).
package com.google.android.libraries.ads.mobile.sdk.common;

public class LoadAdError {
}
