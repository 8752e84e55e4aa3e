/*
 * Gson fills these fields by name from the data object of purchase/payload. A key that is missing
 * or differently named leaves its field null.
 */
package com.brareno.core.model.purchase;

/**
 * The platform server's payload for one Google Play purchase, read with Gson.
 */
public class GoogleIAPRequest2 {
    private String payId;
    private String developerPayload;
    private String obfuscatedAccountId;
    private String useType;

    public String getPayId() {
        return payId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    /** "SUBSCRIPTION" for a subscription product. */
    public String getUseType() {
        return useType;
    }
}
