// Stand-in for the Google Mobile Ads SDK (not served): a banner's height in dp.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

public class AdSize {

    public static final AdSize BANNER = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    /** Keeps the standard banner's 320:50 ratio for the given width, never lower than it. */
    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(Math.max(50, widthDp * 50 / 320));
    }
}
