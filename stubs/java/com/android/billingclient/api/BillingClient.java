// Stand-in for Google Play Billing 4's BillingClient (com.android.billingclient.api), which is
// not served here. It works on the PlayStore stand-in's records and answers its listeners on the
// main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** The Billing library's response codes. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The proration mode that replaces a subscription at its next renewal. */
    private static final int DEFERRED = 4;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library, build throws IllegalArgumentException unless this was
         * called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK on the next main-looper turn; the library can report failures such as
        // BILLING_UNAVAILABLE.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** The stand-in holds no service connection, so there is none to end. */
    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), PlayStore.owned(skuType, null));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = PlayStore.catalog.get(sku);
            if (details != null && details.type.equals(params.type)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** Runs the purchase flow; its outcome reaches the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        Purchase old = update == null ? null : PlayStore.owned(update.oldPurchaseToken);
        int code = BillingResponseCode.OK;
        List<Purchase> purchases = null;
        if (!PlayStore.owned(null, details.getSku()).isEmpty()) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (!PlayStore.takePayment()) {
            code = BillingResponseCode.USER_CANCELED;
        } else if (update != null && old == null) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        } else if (update == null || update.prorationMode != DEFERRED) {
            purchases = Collections.singletonList(PlayStore.grant(details.getSku(), params.obfuscatedAccountId));
            PlayStore.owned.remove(old);
        }
        final BillingResult result = new BillingResult(code);
        final List<Purchase> updated = purchases;
        mainHandler.post(() -> listener.onPurchasesUpdated(result, updated));
        // Always returns OK, shows no screen and ignores the activity; the library returns the
        // launch's own result, and the outcome follows the Play screen.
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = PlayStore.owned(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        BillingResult result = new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Consumes an owned in-app purchase, which removes it from the account. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = PlayStore.owned(params.purchaseToken);
        boolean consumed = purchase != null && SkuType.INAPP.equals(purchase.type) && PlayStore.owned.remove(purchase);
        BillingResult result = new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }
}
