package com.jalbeza.adsmodule;

import androidx.fragment.app.FragmentActivity;

import com.jalbeza.util.Util;

public class AdsUtil {

    /**
     * Puts a banner AdFragment for the unit id into the container, tagged "adFragmentTag" so it can
     * be found and removed later; replacing keeps a single banner when called again. It also loads
     * the rewarded interstitial that switching Bible versions offers.
     */
    public static Object buildBannerAds(FragmentActivity activity, Integer containerId, String unitId) {
        AdFragment adFragment = new AdFragment(activity, unitId);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, adFragment, "adFragmentTag")
                .commit();
        AdFragment.loadRewardedInterstitial(activity, (String) Util.getBuildConfigValue("INTERSTITIAL_AD_UNIT_ID"));
        return adFragment;
    }
}
