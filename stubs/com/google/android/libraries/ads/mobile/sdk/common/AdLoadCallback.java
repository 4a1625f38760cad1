// Stand-in for the Google Mobile Ads SDK (not served): told when an ad has loaded.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {

    default void onAdLoaded(T ad) {
    }

    default void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
