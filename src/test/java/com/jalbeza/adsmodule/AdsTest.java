package com.jalbeza.adsmodule;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.jalbeza.TestSupport;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Unpaid: the banner, and an interstitial when a chapter's audio ends, at most one in 20 minutes. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityController<MainNewActivity> controller;
    private MainNewActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        waitForPage(activity, "起初，神創造天地。");
    }

    @After
    public void close() {
        TestSupport.finish(controller);
    }

    /** A loaded banner is shown in the main screen's ads container. */
    public static boolean bannerShown(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ads_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof AdView && child.getVisibility() == View.VISIBLE && ((AdView) child).getChildCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** A chapter's audio has ended: AudioPlayService's broadcast, naming the chapter it goes on to. */
    public static void audioEnds(Activity activity, int bookId, int chapterId) {
        activity.sendBroadcast(new Intent("com.jalbeza.audio").setPackage(activity.getPackageName())
                .putExtra("status", "onAudioCompletion").putExtra("bookId", bookId)
                .putExtra("chapterId", chapterId).putExtra("bibleCode", "cuv"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidSeeTheBannerAndAnInterstitialWhenAChaptersAudioEndsAtMostOnceIn20Minutes() {
        waitFor("banner", () -> bannerShown(activity));

        int shown = InterstitialAd.getShownCount();
        audioEnds(activity, 1, 2);
        waitForPage(activity, "天地萬物都造齊了。");
        waitFor("interstitial", () -> InterstitialAd.getShownCount() == shown + 1);

        audioEnds(activity, 1, 50);
        waitForPage(activity, "約瑟伏在他父親的面上哀哭");
        assertEquals(shown + 1, InterstitialAd.getShownCount());

        activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                .putLong("last_interstitial_time", System.currentTimeMillis() - 1200000).commit();
        audioEnds(activity, 2, 1);
        waitFor("interstitial 20 minutes later", () -> InterstitialAd.getShownCount() == shown + 2);
    }
}
