/*
 * Stand-in for BillingEasy's listener: the store's answers.
 */
package com.tjhello.lib.billing.base.listener;

import com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.tjhello.lib.billing.base.info.ProductInfo;
import com.tjhello.lib.billing.base.info.PurchaseHistoryInfo;
import com.tjhello.lib.billing.base.info.PurchaseInfo;

import java.util.List;

public interface BillingEasyListener {

    void onConnection(BillingEasyResult result);

    /**
     * The BillingEasy stub never calls this or onQueryOrderHistory.
     */
    void onDisconnected();

    void onQueryProduct(BillingEasyResult result, List<ProductInfo> productInfoList);

    void onPurchases(BillingEasyResult result, List<PurchaseInfo> purchaseInfoList);

    void onQueryOrder(BillingEasyResult result, List<PurchaseInfo> purchaseInfoList);

    void onQueryOrderHistory(BillingEasyResult result, List<PurchaseHistoryInfo> purchaseHistoryInfoList);

    void onConsume(BillingEasyResult result, String purchaseToken);
}
