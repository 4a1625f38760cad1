// Stand-in for the Google Mobile Ads SDK (not served): a full-screen ad that loads at once and records each show.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public class InterstitialAd {

    private static int shownCount;

    /** Calls back on the main looper with a loaded ad. */
    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void show(Activity activity) {
        shownCount++;
    }

    /** How many interstitials have been shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }
}
