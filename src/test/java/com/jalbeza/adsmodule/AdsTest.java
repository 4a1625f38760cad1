/*
 * Checks the ads on the main screen that MainScreenTest opens. bannerShown scans the ads container
 * for a visible AdView that holds content. audioEnds imitates the audio service's completion
 * broadcast and runs the main looper so that the receiver acts on it. One test swaps in a fresh
 * AdFragment and then detaches and reattaches it. The other test follows the
 * last_interstitial_time preference to tell when an interstitial was shown.
 */
package com.jalbeza.adsmodule;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.jalbeza.MainScreenTest;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unpaid: the banner, and an interstitial when a chapter's audio ends, at most one in 20 minutes. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends MainScreenTest {

    /** A loaded banner is shown in the main screen's ads container. */
    public static boolean bannerShown(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ads_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // An AdView with no children counts as not shown, so a view that exists but has no
            // loaded banner yet does not pass.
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
        // Idling runs the receiver on the main thread, so the chapter change has already started
        // when the caller begins to wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A banner fragment rebuilt by the system, then given a new view, shows one banner. */
    @Test
    public void aRebuiltBannerFragmentShowsItsBannerAndReleasesTheOldView() {
        waitFor("banner", () -> bannerShown(activity));
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The system rebuilds a fragment through its no-arg constructor.
        fragments.beginTransaction().replace(R.id.ads_layout, new AdFragment(), "adFragmentTag").commitNow();
        waitFor("banner of the rebuilt fragment", () -> bannerShown(activity));

        Fragment fragment = fragments.findFragmentByTag("adFragmentTag");
        // The fragment's root view is the AdView itself, kept here so it can be checked after a
        // new view replaces it.
        AdView old = (AdView) fragment.getView();
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        // Detaching destroys the fragment's view and attaching builds a new one, so the old AdView
        // must be left with no banner.
        assertEquals(0, old.getChildCount());
        waitFor("banner of the new view", () -> bannerShown(activity));
    }

    @Test
    public void unpaidSeeTheBannerAndAnInterstitialWhenAChaptersAudioEndsAtMostOnceIn20Minutes() {
        waitFor("banner", () -> bannerShown(activity));

        audioEnds(activity, 1, 2);
        waitForPage(activity, "天地萬物都造齊了。");
        // The stored time stays 0 until an interstitial is shown, so any positive value marks the
        // first one.
        waitFor("interstitial", () -> prefs.getLong("last_interstitial_time", 0) > 0);
        long shown = prefs.getLong("last_interstitial_time", 0);

        audioEnds(activity, 1, 50);
        waitForPage(activity, "約瑟伏在他父親的面上哀哭");
        // Going on to another chapter right away must not show a second interstitial, so the
        // stored time stays the same.
        assertEquals(shown, prefs.getLong("last_interstitial_time", 0));

        // 1,200,000 ms is 20 × 60 × 1000, so moving the stored time back by exactly 20 minutes
        // lets the next chapter's end show an interstitial again.
        long twentyMinutesAgo = System.currentTimeMillis() - 1200000;
        prefs.edit().putLong("last_interstitial_time", twentyMinutesAgo).commit();
        audioEnds(activity, 2, 1);
        waitFor("interstitial 20 minutes later", () -> prefs.getLong("last_interstitial_time", 0) > twentyMinutesAgo);
    }
}
