// Stand-in for the Google Mobile Ads SDK (not served): the paid value of an ad (never reported here).
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdValue {
}
