// Stand-in for the Google Mobile Ads SDK (not served): the reward a user earned.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public class RewardItem {
}
