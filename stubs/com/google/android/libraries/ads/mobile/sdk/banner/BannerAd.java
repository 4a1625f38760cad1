// Stand-in for the Google Mobile Ads SDK (not served): a loaded banner.
package com.google.android.libraries.ads.mobile.sdk.banner;

public class BannerAd {
}
