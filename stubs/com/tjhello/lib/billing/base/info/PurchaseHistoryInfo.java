/*
 * Stand-in for BillingEasy's purchase history entry.
 */
package com.tjhello.lib.billing.base.info;

import java.util.List;

/**
 * Holds a history entry's products and token as given.
 */
public class PurchaseHistoryInfo {

    private final List<ProductConfig> productList;
    private final String purchaseToken;

    public PurchaseHistoryInfo(List<ProductConfig> productList, String purchaseToken) {
        this.productList = productList;
        this.purchaseToken = purchaseToken;
    }

    public List<ProductConfig> getProductList() {
        return productList;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
