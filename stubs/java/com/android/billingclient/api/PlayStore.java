// Stand-in for the Google Play Store behind the Billing library (not served here): the store's
// records for this device's account, kept for the process. The game's side lists its products as
// in a store console. The store answers unpaid: a purchase flow ends with USER_CANCELED unless a
// test's own call to payNextFlow() has set the next one to be paid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore {
    static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNext;
    private static int orderCount;

    /** Lists a product of type BillingClient.SkuType.INAPP or SUBS. */
    public static void addProduct(String sku, String type, String price) {
        catalog.put(sku, new SkuDetails(sku, type, price));
    }

    /** For tests only: the next purchase flow is paid. */
    public static void payNextFlow() {
        payNext = true;
    }

    /** Gives the account a purchase of a listed product, as one made earlier. */
    public static synchronized Purchase grant(String sku, String obfuscatedAccountId) {
        SkuDetails details = catalog.get(sku);
        Purchase purchase = new Purchase(details.type, sku, String.format("GPA.%04d", ++orderCount),
                UUID.randomUUID().toString(), System.currentTimeMillis(), obfuscatedAccountId);
        owned.add(purchase);
        return purchase;
    }

    /** The owned purchase of that token, null when there is none. */
    public static synchronized Purchase owned(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public static synchronized boolean acknowledged(String purchaseToken) {
        Purchase purchase = owned(purchaseToken);
        return purchase != null && purchase.acknowledged;
    }

    /** Forgets every product and purchase. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        payNext = false;
    }

    static synchronized boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    static synchronized List<Purchase> owned(String type, String sku) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if ((type == null || purchase.type.equals(type)) && (sku == null || purchase.sku.equals(sku))) {
                found.add(purchase);
            }
        }
        return found;
    }
}
