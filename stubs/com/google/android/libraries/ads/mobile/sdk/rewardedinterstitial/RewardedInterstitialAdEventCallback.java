// Stand-in for the Google Mobile Ads SDK (not served): events of a shown rewarded interstitial.
package com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface RewardedInterstitialAdEventCallback {

    default void onAdClicked() {
    }

    default void onAdDismissedFullScreenContent() {
    }

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
    }

    default void onAdImpression() {
    }

    default void onAdPaid(AdValue adValue) {
    }

    default void onAdShowedFullScreenContent() {
    }
}
