package com.jalbeza.iabmodule;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.rewardedinterstitial.RewardedInterstitialAd;
import com.jalbeza.TestSupport;
import com.jalbeza.adsmodule.AdFragment;
import com.jalbeza.adsmodule.AdsTest;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.BibleVersionActivity;
import com.jalbeza.bible.CatalogAdapter;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase item: no store here, so buying ends unpaid; a purchase the test makes removes the ads. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private ActivityController<MainNewActivity> controller;
    private MainNewActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        prefs = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        waitForPage(activity, "起初，神創造天地。");
        waitFor("banner", () -> AdsTest.bannerShown(activity));
    }

    @After
    public void close() {
        TestSupport.finish(controller);
    }

    /** Buys the first product of the purchase item's list and waits for the billing library's answer. */
    private void buyFirstProduct() {
        shadowOf(activity).clickMenuItem(R.id.menu_iap);
        ListView products = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("去除廣告 Remove ads", products.getItemAtPosition(0).toString());
        assertEquals("去除廣告一年 Remove ads for a year", products.getItemAtPosition(1).toString());
        assertEquals(3, products.getCount());
        products.performItemClick(null, 0, 0);
        String noStore = "Pay error:" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " ";
        waitFor("billing error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(noStore));
    }

    @Test
    public void purchaseItemListsTheProductsAndBuyingEndsUnpaidHere() {
        buyFirstProduct();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.getBoolean("billing", false));
        assertTrue(AdsTest.bannerShown(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_full);
        assertEquals("market://details?id=com.jalbeza.bible.chinese.paid", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** IABUtil's PurchasesUpdatedListener, as the billing client holds it. */
    private static PurchasesUpdatedListener listenerOf(BillingClient client) throws IllegalAccessException {
        for (Field field : client.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(client);
            for (Field inner : value == null ? new Field[0] : value.getClass().getDeclaredFields()) {
                if (inner.getType() == PurchasesUpdatedListener.class) {
                    inner.setAccessible(true);
                    return (PurchasesUpdatedListener) inner.get(value);
                }
            }
        }
        throw new AssertionError("no purchases listener");
    }

    @Test
    public void aPurchaseRemovesTheAdsAndTheyStayAway() throws Exception {
        buyFirstProduct();
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0000-0000-0000-00001\",\"productId\":\"remove_ads\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "");
        listenerOf(IABUtil.globalBillingClient).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        assertTrue(prefs.getBoolean("billing", false));
        waitFor("banner removed", () -> !AdsTest.bannerShown(activity));

        int interstitials = InterstitialAd.getShownCount();
        AdsTest.audioEnds(activity, 1, 2);
        waitForPage(activity, "天地萬物都造齊了。");
        assertEquals(interstitials, InterstitialAd.getShownCount());

        // Choosing a second version asks for no ad.
        Files.copy(new File("stubs/server-data/bible/db/kjv.db").toPath(),
                new File(AudioLink.getLocalFilePath(activity), "kjv.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.selectBibleVersion(1);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        BibleVersionActivity versions = Robolectric.buildActivity(BibleVersionActivity.class, intent).setup().get();
        ExpandableListView list = versions.findViewById(R.id.bible_list);
        assertTrue(AdFragment.canShowRewardedInterstitial(versions));
        Dialog before = ShadowDialog.getLatestDialog();
        int rewarded = RewardedInterstitialAd.getShownCount();
        ((CatalogAdapter) list.getExpandableListAdapter()).getChildView(1, 0, false, null, list)
                .findViewById(R.id.selectBible).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("kjv", prefs.getString("second_bible_code", null));
        assertEquals(rewarded, RewardedInterstitialAd.getShownCount());

        TestSupport.finish(controller);
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        waitForPage(activity, "起初，神創造天地。");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("adFragmentTag"));
        assertFalse(AdsTest.bannerShown(activity));
    }
}
