/*
 * The game's listener for messages that JSONManager builds. onPurchase messages carry code 0, and
 * onPurchaseFail messages carry code 600.
 */
package com.brareno.ui;

/**
 * The game's listener, set at initialisation: each method gets one JSON message of the SDK.
 */
public interface PPDelegate {
    void onPurchase(String msg);

    void onPurchaseFail(String msg);

    void onRetryPurchase(String msg);

    /**
     * Takes no message: it only marks that the retry run is over.
     */
    void onRetryUnfinishedPurchaseEnd();

    void onLogoutFail(String msg);
}
