/*
 * Stand-in for BillingEasy and the Google Play store behind it, a billing service that is not
 * here. It keeps the configured codes, the prices the store has, and the purchases not yet
 * consumed, and answers each call through the listeners. The store holds no price and takes no
 * payment: a purchase answers unpaid unless a test's own call to setStorePays lets it pay, and
 * prices come only from setStorePrice.
 */
package com.tjhello.easy.billing.java;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.tjhello.lib.billing.base.info.ProductConfig;
import com.tjhello.lib.billing.base.info.ProductInfo;
import com.tjhello.lib.billing.base.info.PurchaseInfo;
import com.tjhello.lib.billing.base.listener.BillingEasyListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingEasy {

    private static final String TAG = "BillingEasy";
    /**
     * These have the same values as Google Play Billing's response codes of these names.
     */
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
    private static final List<BillingEasyListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, ProductConfig> configs = new LinkedHashMap<>();
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final List<PurchaseInfo> unconsumed = new CopyOnWriteArrayList<>();
    private static boolean debug;
    private static boolean storePays;

    public static void setDebug(boolean debug) {
        BillingEasy.debug = debug;
    }

    public static void addProductConfig(String type, String... codes) {
        for (String code : codes) {
            configs.put(code, new ProductConfig(code, type));
        }
    }

    public static void addListener(BillingEasyListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(BillingEasyListener listener) {
        listeners.remove(listener);
    }

    /** Connects, then queries the configured products' prices and the orders not yet consumed. */
    public static void init(Context context) {
        log("init");
        List<ProductInfo> products = new ArrayList<>();
        for (String code : configs.keySet()) {
            if (prices.containsKey(code)) {
                products.add(new ProductInfo(code, prices.get(code)));
            }
        }
        List<PurchaseInfo> orders = new ArrayList<>(unconsumed);
        // All three answers reach every listener before init returns; the real connection answers
        // later.
        for (BillingEasyListener listener : listeners) {
            listener.onConnection(new BillingEasyResult(true, OK, "connected"));
            listener.onQueryProduct(new BillingEasyResult(true, OK, "query product"), products);
            listener.onQueryOrder(new BillingEasyResult(true, OK, "query order"), orders);
        }
    }

    /**
     * Listeners are answered before this returns; the real purchase first shows Google Play's
     * payment screen.
     */
    public static void purchase(Activity activity, String code) {
        ProductConfig config = configs.get(code);
        BillingEasyResult result;
        List<PurchaseInfo> purchases = new ArrayList<>();
        if (config == null) {
            result = new BillingEasyResult(false, ITEM_UNAVAILABLE, "unknown product " + code);
        } else if (!storePays) {
            result = new BillingEasyResult(false, USER_CANCELED, "unpaid");
        } else {
            String token = UUID.randomUUID().toString();
            PurchaseInfo purchase = new PurchaseInfo(Collections.singletonList(config), "order-" + token, token, true);
            unconsumed.add(purchase);
            purchases.add(purchase);
            result = new BillingEasyResult(true, OK, "paid");
        }
        log("purchase " + code + ": " + result.responseMsg);
        for (BillingEasyListener listener : listeners) {
            listener.onPurchases(result, purchases);
        }
    }

    public static void consume(String purchaseToken) {
        PurchaseInfo purchase = find(purchaseToken);
        boolean owned = purchase != null && unconsumed.remove(purchase);
        for (BillingEasyListener listener : listeners) {
            listener.onConsume(new BillingEasyResult(owned, owned ? OK : ITEM_NOT_OWNED, "consume"), purchaseToken);
        }
    }

    public static void acknowledge(String purchaseToken) {
        PurchaseInfo purchase = find(purchaseToken);
        if (purchase != null) {
            purchase.setAcknowledged(true);
        }
    }

    /** Lets the store take payment or not. Only a test's own call sets it. */
    public static void setStorePays(boolean pays) {
        storePays = pays;
    }

    /** Gives the store a price for a code. Only a test's own call sets it. */
    public static void setStorePrice(String code, String price) {
        prices.put(code, price);
    }

    private static PurchaseInfo find(String purchaseToken) {
        for (PurchaseInfo purchase : unconsumed) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
