// Stand-in for the Google Mobile Ads SDK (not served): a rewarded full-screen ad that loads at once; show() rewards and dismisses.
package com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;

public class RewardedInterstitialAd {

    private RewardedInterstitialAdEventCallback adEventCallback;

    /** Calls back on the main looper with a loaded ad. */
    public static void load(AdRequest request, AdLoadCallback<RewardedInterstitialAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedInterstitialAd()));
    }

    public void setAdEventCallback(RewardedInterstitialAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    /** The whole ad runs at once: shown, watched to the end (the reward), then closed. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (adEventCallback != null) {
            adEventCallback.onAdShowedFullScreenContent();
            adEventCallback.onAdImpression();
        }
        listener.onUserEarnedReward(new RewardItem());
        if (adEventCallback != null)
            adEventCallback.onAdDismissedFullScreenContent();
    }
}
