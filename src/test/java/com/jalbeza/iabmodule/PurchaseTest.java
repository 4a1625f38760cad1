/*
 * Exercises the purchase menu of the main screen inherited from MainScreenTest, whose activity,
 * controller and prefs fields these tests use. Under Robolectric the billing library answers that
 * billing is unavailable, so buyFirstProduct ends on an error toast. The second test then hands a
 * purchase straight to the listener that the billing client holds. It checks that the "billing"
 * preference, the banner, the interstitial time and a rebuilt main screen all reflect that
 * purchase.
 */
package com.jalbeza.iabmodule;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalbeza.MainScreenTest;
import com.jalbeza.TestSupport;
import com.jalbeza.adsmodule.AdsTest;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase item: no store here, so buying ends unpaid; a purchase the test makes removes the ads. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends MainScreenTest {

    @Before
    public void waitForTheBanner() {
        // Each test starts with the banner shown, so any later absence follows from what the test
        // did.
        waitFor("banner", () -> AdsTest.bannerShown(activity));
    }

    /** Buys the first product of the purchase item's list and waits for the billing library's answer. */
    private void buyFirstProduct() {
        shadowOf(activity).clickMenuItem(R.id.menu_iap);
        ListView products = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        products.performItemClick(null, 0, 0);
        // The toast starts with "Pay error:", then the response code and a space. Only this prefix
        // is matched, because more text may follow it.
        String noStore = "Pay error:" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + " ";
        // String.valueOf turns a missing toast into "null", so the check stays false rather than
        // throwing until the toast appears.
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
        // Searches two levels: each field of the client, then each field of that field's value. It
        // returns the first field whose declared type is exactly PurchasesUpdatedListener; fields
        // holding null are skipped.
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
        // The purchase is built from its JSON with an empty signature and is marked as already
        // acknowledged.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0000-0000-0000-00001\",\"productId\":\"remove_ads\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "");
        // The OK result goes straight to the listener, the way the billing library delivers a
        // completed purchase.
        listenerOf(IABUtil.globalBillingClient).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // The flag is checked without waiting, so it must already be saved by the time
        // onPurchasesUpdated returns on this thread.
        assertTrue(prefs.getBoolean("billing", false));
        waitFor("banner removed", () -> !AdsTest.bannerShown(activity));

        // The interstitial time is read before the audio moves on to the next page. If it is
        // unchanged afterwards, no interstitial was recorded.
        long lastInterstitial = prefs.getLong("last_interstitial_time", 0);
        AdsTest.audioEnds(activity, 1, 2);
        waitForPage(activity, "天地萬物都造齊了。");
        assertEquals(lastInterstitial, prefs.getLong("last_interstitial_time", 0));

        // Finishing and rebuilding the main screen shows that the purchase outlasts the activity:
        // no ad fragment is added and no banner is shown.
        TestSupport.finish(controller);
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        waitForPage(activity, "天地萬物都造齊了。");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("adFragmentTag"));
        assertFalse(AdsTest.bannerShown(activity));
    }
}
