// Stand-in for Google Play Billing, which is not served here: the store's order number of one product.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final int order;
    private final String productId;

    Purchase(int order, String productId) {
        this.order = order;
        this.productId = productId;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getOrderId() {
        return "GPA.0000-" + order;
    }

    public String getPurchaseToken() {
        return "token-" + order;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }
}
