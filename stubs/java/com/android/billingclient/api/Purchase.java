// Stand-in for Google Play Billing's Purchase (see BillingClient): a purchase of the account,
// with its original JSON and a signature over it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {
    final String type;
    final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String originalJson;
    boolean acknowledged;

    Purchase(String type, String sku, String orderId, String purchaseToken, long purchaseTime, String obfuscatedAccountId) {
        this.type = type;
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        // Only these fields go into the JSON, unlike Play's purchase JSON, which also carries the
        // package name and purchase state.
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId).put("productId", sku).put("purchaseTime", purchaseTime)
                    .put("purchaseToken", purchaseToken).put("obfuscatedAccountId", obfuscatedAccountId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.originalJson = json.toString();
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * In this stub the signature is the hex of the JSON's hash code, unlike Play Billing, where it
     * is a Base64 RSA signature over that JSON.
     */
    public String getSignature() {
        return Integer.toHexString(originalJson.hashCode());
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
