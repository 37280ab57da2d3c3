/*
 * Connects the web layer to Google Play Billing for one-time in-app products. load builds the
 * client and starts a connection. Each successful connection re-queries owned purchases and
 * consumes them. queryProducts fills productDetailsList, and purchase looks products up there, so
 * a successful queryProducts must come before purchase. Results reach the web side in two ways:
 * resolving or rejecting the plugin call, or the purchaseSuccess, purchaseCancelled and
 * purchaseError events. purchase resolves as soon as the flow launches, and the real outcome
 * arrives later as an event.
 */
package com.velrelor.game;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "Billing")
public class BillingPlugin extends Plugin {
    /**
     * Built once in load, and every other method uses it without a null check.
     */
    private BillingClient billingClient;
    /**
     * Empty until the first successful queryProducts, and replaced whole by each one, so purchase
     * rejects every product before that.
     */
    private List<ProductDetails> productDetailsList = new ArrayList<>();

    @Override
    public void load() {
        // Receives the outcome of flows started by purchase. An OK result with a null list fails
        // the first test and is reported as purchaseError carrying the OK code.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                notifyListeners("purchaseCancelled", new JSObject());
            } else {
                JSObject ret = new JSObject();
                // The raw BillingResponseCode integer plus debug text, so the web side can branch
                // on the code.
                ret.put("code", billingResult.getResponseCode());
                ret.put("message", billingResult.getDebugMessage());
                notifyListeners("purchaseError", ret);
            }
        };

        billingClient = BillingClient.newBuilder(getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous, so queryProducts calls made before setup finishes hit
        // its isReady check and are rejected.
        connectToBilling();
    }

    /**
     * On disconnect this method calls itself again at once, with no delay or attempt limit.
     */
    private void connectToBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingPlugin", "Billing setup finished successfully");
                    // Consuming at every successful setup catches purchases whose consume never
                    // completed or that finished while the app was closed, so they still emit
                    // purchaseSuccess.
                    queryPurchases();
                } else {
                    // Failure is only logged and never retried here, so billing stays unavailable
                    // until a later queryProducts call reconnects.
                    Log.e("BillingPlugin", "Billing setup failed: " + billingResult.getDebugMessage() + " (Code: " + billingResult.getResponseCode() + ")");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("BillingPlugin", "Billing service disconnected, retrying...");
                connectToBilling();
            }
        });
    }

    /**
     * Lists INAPP purchases still owned, which here means not yet consumed, and sends each to
     * handlePurchase. A restored item therefore fires purchaseSuccess just like a new one. Non-OK
     * results are dropped without any event.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            Log.d("BillingPlugin", "Found existing purchase: " + purchase.getOrderId());
                            handlePurchase(purchase);
                        }
                    }
                }
        );
    }

    @PluginMethod
    public void queryProducts(PluginCall call) {
        // Starts a new connection attempt and rejects at once rather than waiting, so the caller
        // has to retry.
        if (!billingClient.isReady()) {
            connectToBilling();
            call.reject("Billing service not ready. Please try again in a few seconds.");
            return;
        }
        
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        List<String> productIds = new ArrayList<>();
        
        // Parse errors are logged and swallowed, which can leave the list partly filled or empty.
        // String.valueOf turns a number element such as 5 into "5".
        try {
            if (call.hasOption("productIds")) {
                JSArray array = call.getArray("productIds");
                for (Object obj : array.toList()) {
                    productIds.add(String.valueOf(obj));
                }
            }
        } catch (Exception e) {
            Log.e("BillingPlugin", "Error parsing productIds", e);
        }
        
        // A missing, empty or unparsable productIds option all end here. For example, a call with
        // no options queries the four default ids.
        if (productIds.isEmpty()) {
            // Fallback to defaults
            productIds = java.util.Arrays.asList("pack5", "pack6", "pack7", "pack8");
        }

        for (String productId : productIds) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        Log.d("BillingPlugin", "Querying products...");
        billingClient.queryProductDetailsAsync(params, (billingResult, result) -> {
            Log.d("BillingPlugin", "Query response: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Replaces the cache with only this query's products, so products from earlier
                // queries cannot be bought until queried again. Unknown ids are simply left out:
                // four ids with one unknown resolve with count 3.
                this.productDetailsList = result;
                JSObject resultObj = new JSObject();
                resultObj.put("count", result.size());
                Log.d("BillingPlugin", "Found " + result.size() + " products");
                call.resolve(resultObj);
            } else {
                call.reject("Error querying products: " + billingResult.getDebugMessage() + " (Code: " + billingResult.getResponseCode() + ")");
            }
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // A missing productId gives null, which matches no cached id, so the call is rejected as
        // not found.
        String productId = call.getString("productId");
        ProductDetails details = null;
        for (ProductDetails d : productDetailsList) {
            if (d.getProductId().equals(productId)) {
                details = d;
                break;
            }
        }

        if (details == null) {
            call.reject("Product not found. Call queryProducts first.");
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Opens the purchase screen on the current activity. The result only tells whether the
        // flow started.
        BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
        // Already-owned means an earlier purchase was never consumed. Re-querying consumes it and
        // emits purchaseSuccess, even though this call is rejected.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d("BillingPlugin", "Item already owned. Attempting to restore.");
            queryPurchases();
            call.reject("Product already owned. It is being restored.");
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            call.reject("Failed to launch billing flow: " + billingResult.getDebugMessage());
        } else {
            // Resolving means only that the flow opened. Success, cancellation or error arrives
            // later through the listener events.
            call.resolve();
        }
    }

    /**
     * Treats every product as consumable. Each PURCHASED purchase is consumed so it can be bought
     * again, and purchaseSuccess is sent only after the consume succeeds. Other states produce no
     * event.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JSObject data = new JSObject();
                    data.put("purchaseToken", purchase.getPurchaseToken());
                    data.put("orderId", purchase.getOrderId());
                    
                    // Localizar el productId para devolverlo en el evento
                    if (purchase.getProducts().size() > 0) {
                        data.put("productId", purchase.getProducts().get(0));
                    }
                    
                    notifyListeners("purchaseSuccess", data);
                } else {
                    // Only logged. The purchase stays owned, so the next queryPurchases (after a
                    // reconnect) or the ITEM_ALREADY_OWNED path tries the consume again.
                    Log.e("BillingPlugin", "Failed to consume purchase. Code: " + billingResult.getResponseCode());
                }
            });
        }
    }
}
