// Stand-in for the Google Mobile Ads SDK (not served): why a full-screen ad failed to show.
package com.google.android.libraries.ads.mobile.sdk.common;

public class FullScreenContentError {
}
