/*
 * Hosts a banner ad view and offers static helpers for rewarded interstitial and interstitial ads,
 * with time gaps between them stored in SharedPreferences. The banner unit id given to the
 * two-argument constructor is saved to the "Admob" file, and onCreate reads it back when the
 * fragment was rebuilt without it. Rewarded ads follow a fixed order: loadRewardedInterstitial
 * caches one ad in a static field, canShowRewardedInterstitial checks that cache and the gap, and
 * showRewardedInterstitial plays it and reloads afterwards. Interstitials are loaded and shown in
 * one call, at most once per 1,200,000 ms unless forced.
 */
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAdEventCallback;

import java.lang.ref.WeakReference;

public class AdFragment extends Fragment {

    public AdFragment() {
    }

    /**
     * Only one id is kept in the "Admob" file, so creating a second instance with another id
     * changes the id that any later restored instance reads back.
     */
    public AdFragment(Context context, String bannerUnitId) {
        this.bannerUnitId = bannerUnitId;
        // persist the unit id so the no-arg constructor can restore it
        context.getSharedPreferences("Admob", Context.MODE_PRIVATE)
                .edit()
                .putString("bannerUnitId", this.bannerUnitId)
                .apply();
    }

    /**
     * Shared by every caller in the process; it is non-null only from a successful load until the
     * ad is dismissed, fails to show, or a later load fails.
     */
    private static RewardedInterstitialAd rewardedInterstitialAd;
    private static AppOpenManager appOpenManager;
    private AdView mAdView;
    private String bannerUnitId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt through the no-arg constructor has no unit id; it is attached by now,
        // so the id saved by the other constructor is read back.
        if (bannerUnitId==null) {
            bannerUnitId = requireContext().getSharedPreferences("Admob", Context.MODE_PRIVATE).getString("bannerUnitId", null);
        }
    }

    /**
     * A stored value of 0 means no reward was ever recorded, so only the cache matters. Example: a
     * reward at time t and a check at t+1,000,000 gives false; at t+1,800,000 it gives true. The
     * time is written only when a reward is earned, so an ad closed early starts no wait.
     */
    public static Boolean canShowRewardedInterstitial(Context context){

        // load timestamp from SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        long lastRewardedInterstitialTime = prefs.getLong("last_rewarded_time", 0);
        boolean eligibleToSend = true;
        if (lastRewardedInterstitialTime > 0) {
            long now = System.currentTimeMillis();
            // 1800000 = 30 минут
            eligibleToSend = (now - lastRewardedInterstitialTime) >= 1800000;
        }
        return rewardedInterstitialAd!=null && eligibleToSend;
    }

    /**
     * The callback is set before show so that dismissal and show failure are both seen; each
     * clears the cache and starts the next load with the same unit id.
     */
    public static void showRewardedInterstitial(Activity activity, String adUnitId) {
        if (rewardedInterstitialAd == null)
            return;

        rewardedInterstitialAd.setAdEventCallback(new RewardedInterstitialAdEventCallback() {
            @Override
            public void onAdClicked() {
                RewardedInterstitialAdEventCallback.super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                RewardedInterstitialAdEventCallback.super.onAdDismissedFullScreenContent();
                // With the field cleared, canShowRewardedInterstitial returns false until the new
                // load succeeds.
                rewardedInterstitialAd = null;
                loadRewardedInterstitial(activity, adUnitId);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenError) {
                RewardedInterstitialAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenError);
                rewardedInterstitialAd = null;
                loadRewardedInterstitial(activity, adUnitId);
            }

            @Override
            public void onAdImpression() {
                RewardedInterstitialAdEventCallback.super.onAdImpression();
            }

            @Override
            public void onAdPaid(AdValue adValue) {
                RewardedInterstitialAdEventCallback.super.onAdPaid(adValue);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                RewardedInterstitialAdEventCallback.super.onAdShowedFullScreenContent();
            }
        });

        // The reward time goes to the same "BIBLE" file and key that canShowRewardedInterstitial
        // reads.
        rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("last_rewarded_time", System.currentTimeMillis())
                        .apply();
            }
        });
    }

    /**
     * The load is asynchronous and its only result is the static field; a null id loads nothing
     * and leaves the field as it was.
     */
    public static void loadRewardedInterstitial(Context context, String adUnitId) {
        if (adUnitId!=null)
            RewardedInterstitialAd.load(
                    new AdRequest.Builder(adUnitId).build(),
                    new AdLoadCallback<RewardedInterstitialAd>() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            AdLoadCallback.super.onAdFailedToLoad(loadAdError);
                            // A failed load also drops an ad that was already cached.
                            rewardedInterstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            AdLoadCallback.super.onAdLoaded(ad);
                            rewardedInterstitialAd = ad;
                        }
                    }
            );
    }


    public static Long showInterstitial(Activity activity, String adUnitId) {
        return showInterstitial(activity, false, adUnitId);
    }

    /**
     * Возвращает время в милиссекундах, с момента последнего показ рекламы
     */
    public static Long showInterstitial(Activity activity, Boolean alwaysShow, String adUnitId) {

        // load timestamp from SharedPreferences
        SharedPreferences prefs = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        long lastInterstitialTime = prefs.getLong("last_interstitial_time", 0);

        // With no stored time this equals the current epoch time, far above any threshold.
        long millisSinceLastAd = System.currentTimeMillis() - lastInterstitialTime;

        // Example: last shown at t; a call at t+600,000 returns 600,000 without loading, while a
        // call at t+1,300,000 loads and shows a new ad. A stored 0 always proceeds.
        if (lastInterstitialTime > 0 && !alwaysShow && millisSinceLastAd < 1200000)
            return millisSinceLastAd;

        if (adUnitId!=null) {
            // The pending load holds only a weak reference, so it does not keep a finished
            // activity alive.
            WeakReference<Activity> wrAct = new WeakReference<>(activity);
            InterstitialAd.load(
                    new AdRequest.Builder(adUnitId).build(),
                    new AdLoadCallback<InterstitialAd>() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            AdLoadCallback.super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            AdLoadCallback.super.onAdLoaded(ad);
                            // The ad is shown as soon as it loads; it is not cached for later.
                            // An activity already collected gets no ad.
                            Activity act = wrAct.get();
                            if (act == null)
                                return;
                            ad.show(act);
                            // The show time is recorded only when an ad was actually shown, so a
                            // failed load leaves the gap unchanged.
                            act.getSharedPreferences("BIBLE", Context.MODE_PRIVATE)
                                    .edit()
                                    .putLong("last_interstitial_time", System.currentTimeMillis())
                                    .apply();
                        }
                    }
            );
        }
        // The value is computed before any load, so it is the time before this call's ad; it is
        // also returned when the id is null and nothing loads.
        return millisSinceLastAd;
    }

    /**
     * Returns null when no unit id is known. The view starts hidden so it takes no space until a
     * banner loads; the visibility change is then posted to the UI thread of the host activity, if
     * it still exists.
     */
    private AdView createAdView(Context context, AdSize adSize){
        if (bannerUnitId!=null){
            AdView adView = new AdView(context);
            adView.setVisibility(View.GONE);
            BannerAdRequest request = new BannerAdRequest.Builder(bannerUnitId, adSize).build();
            WeakReference<Activity> wrAct = new WeakReference<>(getActivity());
            adView.loadAd(request, new AdLoadCallback<BannerAd>() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    AdLoadCallback.super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded(BannerAd ad) {
                    AdLoadCallback.super.onAdLoaded(ad);
                    Activity act = wrAct.get();
                    if (act != null)
                        act.runOnUiThread(()->adView.setVisibility(View.VISIBLE));
                }
            });
            return adView;
        }
        return null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Activity activity = getActivity();
        if (activity!=null) {
            // A missing or 0 "banner_flag" chooses the large anchored adaptive size for a width of
            // 360; any other value chooses the fixed standard banner.
            int flag = activity.getSharedPreferences("Admob", Context.MODE_PRIVATE).getInt("banner_flag", 0);

            AdSize adSize;
            if (flag == 0) {
                adSize = AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, 360);
            } else {
                adSize = AdSize.BANNER;
            }
            // A view created again, e.g. after the back stack, replaces the earlier banner, which
            // is released first.
            if (mAdView != null) mAdView.destroy();
            this.mAdView = createAdView(getActivity(), adSize);
            return mAdView;
        }

        // A fragment that is not attached to an activity gets no view.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the last banner view before the fragment goes away.
        if (mAdView !=null) mAdView.destroy();
        super.onDestroy();
    }
}
