// Stand-in for Google Play Billing, which is not served here: an in-memory store on this device.
// It answers unpaid: the buyer cancels every purchase flow. Only a test may set it to paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private static boolean paid;
    private static int orders;
    private static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    private static Purchase buy(String productId) {
        Purchase purchase = new Purchase(++orders, productId);
        owned.add(purchase);
        return purchase;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, BiConsumer<BillingResult, List<Purchase>> responseListener) {
        List<Purchase> purchases = List.copyOf(owned);
        main.post(() -> responseListener.accept(OK, purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, BiConsumer<BillingResult, List<ProductDetails>> responseListener) {
        List<ProductDetails> details = params.products.stream().map(product -> new ProductDetails(product.productId)).toList();
        main.post(() -> responseListener.accept(OK, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.products.get(0).details.getProductId();
        if (owned.stream().anyMatch(purchase -> purchase.getProducts().contains(productId))) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        BillingResult result = new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        List<Purchase> purchases = paid ? List.of(buy(productId)) : null;
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return OK;
    }

    public void consumeAsync(ConsumeParams params, BiConsumer<BillingResult, String> responseListener) {
        boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        BillingResult result = new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> responseListener.accept(result, params.purchaseToken));
    }
}
