/*
 * Runs one Google Play Billing purchase per call for a product id: buy shows a progress dialog,
 * builds a BillingClient kept in a static field, connects, queries the product's details and
 * passes them to buyProduct, which launches the purchase flow. The outcome arrives later in the
 * purchase listener. That listener acknowledges new purchases through the static client and then
 * calls notifyOrder, which records the order in the "BIBLE" preferences and broadcasts it within
 * the app. Failures in connecting, querying or launching dismiss the dialog and show a long toast
 * with the response code or a short message.
 */
package com.jalbeza.iabmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.jalbeza.bible.R;

import java.util.ArrayList;
import java.util.List;

public class IABUtil {

    /**
     * Holds the client built by the latest buy call, and each call overwrites it. The purchase
     * listener reaches the client through this field because the listener is created before the
     * client exists.
     */
    static BillingClient globalBillingClient;

    /**
     * Writes the flags before broadcasting, so a receiver of the "com.jalbeza.billing" action can
     * read them; apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    static void notifyOrder(Activity activity, String orderId) {
        Intent intent = new Intent().setPackage(activity.getPackageName());
        intent.setAction("com.jalbeza.billing");
        SharedPreferences prf = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prf.edit();
        // A null order id, as passed in the already-owned branch, sets only the general "billing"
        // flag and adds no extra to the intent.
        if(orderId !=null) {
            editor.putBoolean(orderId, true);
            intent.putExtra("orderId",orderId);
        }
        editor.putBoolean("billing", true);
        editor.apply();
        activity.sendBroadcast(intent);
    }

    /**
     * Posts the toast to the UI thread, so billing callbacks can call it whatever thread they run
     * on.
     */
    static void toastMessage(Activity activity, String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts an asynchronous chain of connect, query details and launch flow; buy returns right
     * after startConnection, and the final outcome comes through the listener below.
     */
    public static void buy(Activity activity, String productID, String productType) {
        final Dialog progressDialog = new Dialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_layout, null);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(view);
        progressDialog.show();

        PurchasesUpdatedListener listener =
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Purchases are examined one by one only for an OK result with a non-null
                        // list; ITEM_ALREADY_OWNED has its own branch, and every other code, or OK
                        // with a null list, only dismisses the dialog.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {

                                String orderId = purchase.getOrderId();
                                // Purchases in any other state, such as pending, are not recorded
                                // here.
                                if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                                    if (purchase.isAcknowledged()) {
                                        progressDialog.dismiss();
                                        notifyOrder(activity, orderId);
                                    } else {

                                        // A purchase that is not yet acknowledged is acknowledged
                                        // first. Only an OK acknowledgement ends the connection
                                        // and records the order, while the dialog closes either
                                        // way.
                                        globalBillingClient.acknowledgePurchase(
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken()).build(),
                                                result -> {
                                                    progressDialog.dismiss();
                                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        globalBillingClient.endConnection();
                                                        notifyOrder(activity, orderId);
                                                    }
                                                });
                                    }
                                }
                            }

                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            // No purchase is available in this branch to take an order id from, so
                            // notifyOrder records only the general flag.
                            progressDialog.dismiss();
                            globalBillingClient.endConnection();
                            notifyOrder(activity, null);
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                };

        // Pending one-time purchases are enabled, and the client reconnects automatically after a
        // service drop; the listener receives the results of the flow launched in buyProduct.
        BillingClient billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // Must be set before startConnection, because the listener reads this field when a
        // purchase completes.
        globalBillingClient = billingClient;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    // For example "INAPP" maps to ProductType.INAPP, while "subs" or any other
                    // text maps to ProductType.SUBS.
                    String _productType=BillingClient.ProductType.INAPP;
                    if(!productType.equalsIgnoreCase("inapp")){
                        _productType= BillingClient.ProductType.SUBS;
                    }
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productID)
                            .setProductType(_productType)
                            .build());

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult queryProductDetailsResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        List<ProductDetails> productDetailsList =queryProductDetailsResult.getProductDetailsList();

                                        // Exceptions thrown while building or launching the flow
                                        // are logged with the product id as the message.
                                        try{
                                            buyProduct(activity,billingClient,productDetailsList, progressDialog);
                                        }catch (Exception e){
                                            Log.e("jalbeza",productID,e);
                                        }
                                    }else{
                                        progressDialog.dismiss();
                                        String errorMessage="query product error:"+billingResult.getResponseCode()+" "+billingResult.getDebugMessage();
                                        toastMessage(activity,errorMessage);

                                    }
                                }
                            }
                    );
                }else{
                    progressDialog.dismiss();

                    String errorMessage="Pay error:"+billingResult.getResponseCode()+" "+billingResult.getDebugMessage();
                    toastMessage(activity,errorMessage);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                progressDialog.dismiss();
            }
        });
    }

    /**
     * Uses only the first entry of the list, so one product is bought per call. The flow's result
     * is not returned here; it goes to the PurchasesUpdatedListener given to the client in buy.
     */
    static void  buyProduct(Activity activity,BillingClient billingClient,List<ProductDetails> productDetailsList,Dialog progressDialog){
        if (!productDetailsList.isEmpty()) {
            ProductDetails productDetails=productDetailsList.get(0);
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // Subscriptions need an offer token, taken from the first offer listed; in-app
            // products are sent without one.
            if(productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)){
                ProductDetails.SubscriptionOfferDetails offerDetails=productDetails.getSubscriptionOfferDetails().get(0);
                productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerDetails.getOfferToken())
                                        .build()
                        );
            }
            else {
                productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            // Only a failure to start the flow is handled here; on OK the dialog stays open until
            // the purchase listener dismisses it.
            if(billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK){
                progressDialog.dismiss();
                toastMessage(activity,"Launch billing flow error:"+productDetails.getDescription());
            }
        }else{
            // An empty details list ends the attempt with a fixed error toast.
            progressDialog.dismiss();
            toastMessage(activity,"Pay error: Can not retrieve billing data.");
        }
    }
}
