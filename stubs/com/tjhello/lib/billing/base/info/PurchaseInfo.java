/*
 * Stand-in for BillingEasy's purchase: its products, order id and token, and whether it is paid
 * (valid) and acknowledged.
 */
package com.tjhello.lib.billing.base.info;

import java.util.List;

/**
 * Holds a purchase's fields as given; only the acknowledged flag is mutable, starting false until
 * setAcknowledged.
 */
public class PurchaseInfo {

    private final List<ProductConfig> productList;
    private final String orderId;
    private final String purchaseToken;
    private final boolean valid;
    private boolean acknowledged;

    public PurchaseInfo(List<ProductConfig> productList, String orderId, String purchaseToken, boolean valid) {
        this.productList = productList;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.valid = valid;
    }

    public List<ProductConfig> getProductList() {
        return productList;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
