/*
 * Gson fills one element of the list that purchase/verify returns. Field names are matched
 * exactly, including the snake_case subs_ fields. Missing keys leave booleans false, wrongMember
 * and time 0, and strings null.
 */
package com.brareno.core.model.purchase;

import com.google.gson.Gson;

/**
 * The platform server's verdict on one Google Play receipt, read with Gson.
 */
public class GoogleIAPResult {
    private boolean isEffected;
    private boolean forceReceipt;
    private boolean result;
    private int wrongMember;
    private String orderId;
    private String payId;
    private String productId;
    private String productType;
    private String userPayload;
    private String purchaseToken;
    private String googlePurchaseToken;
    private long time;
    private boolean isTokenFinish;
    private String subs_auto_renewing_yn;
    private String subs_start_datetime;
    private String subs_expire_datetime;

    public boolean getIsEffected() {
        return isEffected;
    }

    public boolean getForceReceipt() {
        return forceReceipt;
    }

    public boolean getResult() {
        return result;
    }

    /** The member id that owns the receipt when it is not the logged-in member, else 0. */
    public int getWrongMember() {
        return wrongMember;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayId() {
        return payId;
    }

    public String getProductId() {
        return productId;
    }

    /** "inapp" or "subs". */
    public String getProductType() {
        return productType;
    }

    public String getUserPayload() {
        return userPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }

    public long getTime() {
        return time;
    }

    public boolean getIsTokenFinish() {
        return isTokenFinish;
    }

    public String getSubs_auto_renewing_yn() {
        return subs_auto_renewing_yn;
    }

    public String getSubs_start_datetime() {
        return subs_start_datetime;
    }

    public String getSubs_expire_datetime() {
        return subs_expire_datetime;
    }

    @Override
    public String toString() {
        // Serialises back to JSON under the same field names that were read.
        return new Gson().toJson(this);
    }
}
