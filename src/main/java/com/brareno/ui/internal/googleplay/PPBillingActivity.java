/*
 * Runs one Google Play purchase, from setup through server-side receipt verification, inside an
 * activity that shows only a progress spinner. onCreate builds the view and calls
 * setGooglePlayBilling, which reads the intent extras and connects a BillingClient. When setup
 * succeeds, it checks existing subscriptions and unconsumed items, then asks the server for a
 * payload and pay id; getBillingSku then queries the product details and launches the purchase
 * flow. The library answers through onPurchasesUpdated, which sends matching purchases through
 * handlePurchase to verifyPurchaseToServer. Fields set in one callback (storeInAppId, tid,
 * developerPayload, payid, itemType, oldPurchaseToken) are read by later ones, so these steps must
 * run in this order.
 */
package com.brareno.ui.internal.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.GoogleIAPRequest2;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The activity is its own PurchasesUpdatedListener: setGooglePlayBilling registers it with the
 * BillingClient, so the result of the purchase flow comes back to onPurchasesUpdated on this
 * instance.
 */
public class PPBillingActivity extends PPBaseActivity implements PurchasesUpdatedListener {
    private final String TAG                        = "pplus_gg_payment";
    private static final String TAG_FINISH          = "pplus_gg_finish";
    private static final String TAG_RETRY           = "pplus_gg_retry";

    /**
     * Set from the server response in getGoogleIAPRequestInfoV3's onSuccess and later passed to
     * Utility.convertToGoogleOrder; it stays null until that response arrives.
     */
    private String developerPayload;
    /**
     * Also comes from the server response, and is put into the billing flow only on the
     * subscription-update branch of getBillingSku.
     */
    private String obfuscatedAccountId;
    private String userPayload;
    /**
     * Product id read from the INAPP_ID extra. It is the single SKU queried, the id that purchases
     * and unconsumed items are matched against, and the id sent with every failure report.
     */
    private String storeInAppId;

    /**
     * Acts as a one-shot guard for onBillingSetupFinished: it is non-null only if the USER_TID
     * extra was present, and it is cleared on the first setup callback.
     */
    private String userTid;
    /**
     * Generated once per activity by PPImpl.generateTransactionID, then sent with the payload
     * request and passed on to verifyPurchaseToServer.
     */
    private String tid;
    /**
     * Pay id returned by the payload request; registerProductOfGooglePlayMarketV4_NEW sends it
     * along with the receipt.
     */
    private String payid;
    /**
     * Use type from the server response; only the exact value "SUBSCRIPTION" makes getBillingSku
     * query SUBS instead of INAPP.
     */
    private String itemType;

    /**
     * oldInAppId comes from the OLD_INAPPID extra. oldPurchaseToken is filled by hasSubsItem with
     * the token of the owned subscription that has that id, and is used as the old SKU token when
     * a subscription is replaced.
     */
    private String oldInAppId;
    private String oldPurchaseToken;

    private ProgressBar mProgressBar;
    private BillingClient billingClient;
    /**
     * Raw list that setGooglePlayBilling fills with storeInAppId; it is handed to SkuDetailsParams
     * as the SKU list to query.
     */
    private List itemList;
    /**
     * Collects each purchase passed to handlePurchase. A purchase is added right after its
     * verification request starts, before the server has answered.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private Context mContext;
    /**
     * Read from the PRICE_RATIO extra, with a default of 99. With 99 the purchase flow is plain.
     * Any other value requires an owned old subscription and is passed as the proration mode. With
     * 4, onPurchasesUpdated reports a deferred result instead of verifying.
     */
    private int priceRatio;

    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
    private Set<String> mTokensToBeConsumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPLog.d(TAG, "onCreate");

        // An invalid instance ends the activity before any layout or billing work; the return is
        // needed because finish() does not stop the rest of onCreate from running.
        if (!Utility.checkValidInstance_activity(this)) {
            finish();
            return;
        }

        // Created empty here; setGooglePlayBilling adds storeInAppId to it before the billing
        // connection starts.
        itemList = new ArrayList<String>();
        setWidget();

        setGooglePlayBilling(this, itemList);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // There are three outcomes. OK verifies matching purchases. USER_CANCELED is reported as
        // the local code -1005. Any other code goes through createMarketException. All failure
        // branches end the connection before reporting, and none of them shows a dialog.
        int responseCode = billingResult.getResponseCode();
        if(responseCode == BillingClient.BillingResponseCode.OK) {
            try {
                PPLog.e("PPBillingActivity onPurchaseUpdated!!");

                // Handle for subscription
                if (priceRatio == 4) {
                    // When priceRatio is 4, the purchase list is neither examined nor verified. An
                    // invokeOnPurchase with the DEFERRED_SUBSCRIPTION_TYPE type and empty fields
                    // is sent instead, and the activity closes.
                    JSONManager.invokeOnPurchase("", "", "DEFERRED_SUBSCRIPTION_TYPE", "", null, "", "", 0, "", "", "", false);
                    billingClient.endConnection();
                    finish();
                    return;
                }

                // Only the first SKU of each purchase is compared. Purchases for other products
                // are only logged, so only a purchase matching storeInAppId leads to verification
                // and to finishing the activity.
                for (Purchase purchase : purchases) {
                    PPLog.e("Purchase receipt : " + purchase.toString());
                    if(purchase.getSkus().get(0).equals(storeInAppId)) {
                        handlePurchase(purchase);
                    } else {
                        PPLog.e("onPurchasesUpdated Different product_id, request_id: " + storeInAppId + " receipt_id: " + purchase.getSkus());
                    }
                }
            } catch (Exception e) {
                // Any exception in this block, for example get(0) on an empty SKU list, is
                // reported as a failure with purchase time 0, and the activity ends.
                PPLog.e("onPurchasesUpdated try/catch exception");
                e.printStackTrace();
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, e);

                billingClient.endConnection();
                finish();
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            PPLog.e("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            billingClient.endConnection();
            // -1005 is a local code, not a library response code; createMarketException maps it to
            // API_ERR_PAY_USER_CANCEL, whereas USER_CANCELED itself maps to
            // API_ERR_USING_NONCONSUMABLE.
            callDelegateAndFinish(createMarketException(-1005), false);
        } else {
            PPLog.e("onPurchasesUpdated() got unknown resultCode: " + responseCode);
            billingClient.endConnection();
            callDelegateAndFinish(createMarketException(responseCode), false);
        }
    }

    /**
     * Handle a purchase
     */
    private void handlePurchase(Purchase purchase) {
        PPLog.e("Got a verified purchase: " + purchase);

        // Starts the asynchronous server check, using the developerPayload stored earlier; the
        // success or failure report and finish() happen in its callbacks, not here.
        verifyPurchaseToServer(purchase, tid);

        mPurchases.add(purchase);
    }

    private void setWidget() {
        // The only UI is a progress spinner centred in a FrameLayout that serves as the whole
        // content view, and it stays visible until the activity finishes.
        FrameLayout layout = new FrameLayout(this);

        mProgressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(mProgressBar, params);

        setContentView(layout);
    }

    /**
     * The dialog cannot be cancelled, so the user can leave it only through the confirm button,
     * whose listener does the reporting and finishing.
     */
    private void showDiag(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.pp_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.pp_confirm, listener)
                .show();
    }

    /**
     * With isShowDiag false, the failure is reported and the activity closes at once. With true,
     * user-cancel and duplicated-async codes still close at once; other codes pick a message and
     * wait for the confirm button before reporting.
     */
    private void callDelegateAndFinish(final MarketFailException mfe, boolean isShowDiag) {
        if (isShowDiag) {
            if(mfe.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
                finish();
            } else if(mfe.resultCode.equals(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS.code)) {
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
                finish();
            } else {
                String errorStr;

                // The message is picked by result code; the unsupported and generic messages embed
                // resultCode in the string, while the verify and already-owned messages do not.
                if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
                    errorStr = getString(R.string.pp_googleplay_iab_unsupported, mfe.resultCode);
                } else if(mfe.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
                    errorStr = getString(R.string.pp_googleplay_iab_not_effectuate);
                } else if(mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
                    errorStr = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
                } else {
                    errorStr = getString(R.string.pp_googleplay_iab_errcode, mfe.resultCode);
                }

                try {
                    showDiag(errorStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface alert, int which) {
                            JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
                            finish();
                        }
                    });

                } catch (Exception e) {
                    // If building or showing the dialog throws, the caller is still told of a
                    // failure, reported as API_ERR_SHOW_DIAG_FAIL instead of the original code.
                    e.printStackTrace();
                    PPLog.e("showDiag ERROR!!!");
                    JSONManager.invokeOnPurchaseFail(storeInAppId, 0,
                            new MarketFailException(ErrorCode.API_ERR_SHOW_DIAG_FAIL));
                    finish();
                }
            }
        } else {
            JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
            finish();
        }
    }

    /**
     * Returns true when billing can go on. It queries owned INAPP purchases synchronously; a
     * purchase for storeInAppId sends its JSON and signature to Utility.getAccArrayParamsOne,
     * reports API_ERR_PAY_NEED_VERIFY, closes the activity and returns false. Example: owned items
     * A then B, with storeInAppId B; A sets true, then B reports and returns false.
     */
    public Boolean checkUnconsumed() {
        /********************* 소비되지 않은 아이템 조회 시작! ***************************/
        List<Purchase> consumablePurchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        Boolean itemCheck = false;

        // no unconsumed item..
        if(consumablePurchaseList.isEmpty()) {
            PPLog.e("Unconsumed item is none.");
            itemCheck = true;
        } else {
            // unconsumed query purchase item check
            for (Purchase purchase : consumablePurchaseList) {
                String productId = purchase.getSkus().get(0);
                String orderId = purchase.getOrderId();
                String purchaseToken = purchase.getPurchaseToken();
                // product id is the requested item
                // send to google_purchase_original_json and google_signature
                if (productId.equals(storeInAppId)) {
                    PPLog.d("Equal google purchase order id:" + orderId + ", purchase Token:" + purchaseToken);
                    Utility.getAccArrayParamsOne(null, purchase.getOriginalJson(), purchase.getSignature());
                    callDelegateAndFinish(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY), false);

                    itemCheck = false;
                    break;
                } else { // don't send to google_purchase_original_json and google_signature
                    PPLog.d("Diff google purchase order id:" + orderId + ", purchase Token:" + purchaseToken);
                    itemCheck = true;
                }
            }
        }
        /********************* 소비되지 않은 아이템 체크/조회 완료! ***************************/

        if(itemCheck) {
            return true;
        } else {
            return false;
        }
    }

    public void getBillingSku(Activity activity, List itemList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(itemList).setType(BillingClient.SkuType.INAPP);

        // itemType is set by the payload response, so this method must run after that response
        // arrives; null or any other value falls back to INAPP. The setType on the builder above
        // is replaced here either way.
        if("SUBSCRIPTION".equals(itemType)) {
            params.setSkusList(itemList).setType(BillingClient.SkuType.SUBS);
        } else {
            params.setSkusList(itemList).setType(BillingClient.SkuType.INAPP);
        }

        // The query is asynchronous; the listener runs later and either launches the flow or ends
        // the activity.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        PPLog.e("Query SkuDetail is done");

                        int response_code = BillingClient.BillingResponseCode.OK;

                        // A null result counts as BILLING_UNAVAILABLE, so the caller gets
                        // API_ERR_PAY_GOOGLE_NOT_SUPPORTED.
                        if(billingResult == null) {
                            PPLog.e("BillingResult is null");
                            billingClient.endConnection();
                            callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), false);
                            return;
                        } else {
                            response_code = billingResult.getResponseCode();
                        }

                        // A non-OK code, a null list and an empty list are all reported as
                        // ITEM_UNAVAILABLE, whatever the actual code was; for example,
                        // SERVICE_UNAVAILABLE still reaches the caller as
                        // API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.
                        if (response_code == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() != 0) {
                            // One purchase flow is launched for each returned SkuDetails; with the
                            // single id in itemList, this is normally one.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                PPLog.e("skuName : " + sku + " price : " + price);

                                BillingFlowParams billingFlowParams;

                                if(99 == priceRatio) {
                                    billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                }
                                else {
                                    BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldSkuPurchaseToken(oldPurchaseToken)
                                            .setReplaceSkusProrationMode(priceRatio)
                                            .build();

                                    billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .setObfuscatedAccountId(obfuscatedAccountId)
                                            .setSubscriptionUpdateParams(updateParams)
                                            .build();
                                }

                                // Only the launch response code is logged here; the purchase
                                // result arrives later in onPurchasesUpdated.
                                int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                                PPLog.e("ResponseCode : " + responseCode);
                            }
                        }
                        else {
                            PPLog.e("there is no SkuDetail about this item");
                            // Handle response
                            billingClient.endConnection();
                            callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), false);
                        }
                    }
                });
    }

    public void setGooglePlayBilling(final Activity activity, final List itemList) {
        // The extras hold USER_TID, USER_PAYLOAD, INAPP_ID, PRICE_RATIO and OLD_INAPPID; PPImpl
        // must be valid to generate the transaction id.
        Bundle extras = getIntent().getExtras();
        PPImpl ppImpl = PPImpl.getInstanceIfValid();

        // Store userTid before initialization
        userTid = extras != null ? extras.getString("USER_TID") : null;

        // Missing extras or a missing PPImpl instance close the activity without a failure report
        // and without creating a BillingClient.
        if(extras == null || ppImpl == null) {
            finish();
        } else {
            userPayload = extras.getString("USER_PAYLOAD");
            storeInAppId = extras.getString("INAPP_ID");
            priceRatio = extras.getInt("PRICE_RATIO", 99);
            oldInAppId = extras.getString("OLD_INAPPID");

            // The id is added before it is validated below, so itemList may hold null on the path
            // that finishes right away.
            itemList.add(storeInAppId);
            tid = ppImpl.generateTransactionID();

            // A null or empty product id also closes the activity without a failure report.
            if (storeInAppId == null || storeInAppId.length() == 0) {
                PPLog.d(TAG, "[initExtraAndBilling] storeInAppId is invalid");
                finish();
            } else {
                PPLog.d(TAG, "[initExtraAndBilling] storeInAppId:" + storeInAppId);
                // Registers this activity as the purchases listener; enablePendingPurchases is set
                // on the builder before build().
                billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect is only logged; nothing here restarts the connection or
                        // closes the activity.
                        PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // userTid is handled only once
                        if(userTid != null) {
                            // userTid is cleared before any other work, so any later
                            // onBillingSetupFinished call takes the else branch and closes the
                            // activity instead of starting a second purchase.
                            userTid = null;

                            // A setup failure is mapped through createMarketException; for
                            // example, BILLING_UNAVAILABLE becomes
                            // API_ERR_PAY_GOOGLE_NOT_SUPPORTED.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                PPLog.e(TAG, "startSetup error : " + billingResult.getResponseCode());
                                billingClient.endConnection();
                                callDelegateAndFinish(createMarketException(billingResult.getResponseCode()), false);
                                return;
                            } else {
                                // SUBSCRIPTION Flow start
                                if (99 != priceRatio && !hasSubsItem(oldInAppId)) {
                                    // On the subscription path, oldInAppId must be an owned
                                    // subscription. hasSubsItem also stores its token in
                                    // oldPurchaseToken, which getBillingSku later needs.
                                    billingClient.endConnection();
                                    callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), false);
                                    finish();
                                    return;
                                }
                                // SUBSCRIPTION Flow end

                                if (!checkUnconsumed()) {
                                    // A false result from checkUnconsumed has already reported and
                                    // called finish(), so only the connection is closed here.
                                    billingClient.endConnection();
                                    finish();
                                    return;
                                }

                                // Check Unconsumed item end!

                                PPCore.getInstance().getGoogleIAPRequestInfoV3(storeInAppId, tid, userPayload,
                                        new ApiCallbackAdapter<GoogleIAPRequest2>() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                super.onError(throwable);

                                                PPLog.e(TAG, "pp payload error : " + throwable.toString());
                                                // If the payload request fails, the throwable is
                                                // passed to the caller unchanged, with purchase time
                                                // 0.
                                                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, throwable);
                                                billingClient.endConnection();
                                                finish();
                                            }

                                            @Override
                                            public void onSuccess(GoogleIAPRequest2 result) {
                                                super.onSuccess(result);

                                                developerPayload = result.getDeveloperPayload();
                                                obfuscatedAccountId = result.getObfuscatedAccountId();
                                                payid = result.getPayId();
                                                itemType = result.getUseType();
                                                getBillingSku(activity, itemList);
                                            }
                                        });
                            }
                            // The billing client is ready.
                            PPLog.e("The BillingClient is ready.");
                        } else {
                            // Reached when USER_TID was absent or setup was reported a second
                            // time. A diagnostic JSON is sent, and any failure while building or
                            // sending it is swallowed.
                            PPLog.e("Already done transaction or userTid is null");
                            try {
                                JSONObject errorMsg = new JSONObject();
                                errorMsg.put("error_app", PPCore.getInstance().getConfig().appId);
                                errorMsg.put("member_id", PPCore.getInstance().getLoginMember().getMemberId());
                                errorMsg.put("error_time", System.currentTimeMillis());
                                // userTid is always null on this branch, since the branch runs
                                // only when the null check above fails.
                                errorMsg.put("input_usertid", userTid);
                                errorMsg.put("os_ver", Build.VERSION.RELEASE);
                                errorMsg.put("device_model", Build.MODEL);
                                PPCore.getInstance().executeElk_CustomSend("Billing",String.valueOf(errorMsg));
                            } catch (Exception e) {
                                PPLog.e("Billing ExecuteElkd(Duplicated show) is failed");
                            } catch (Throwable t) {
                                // any other failure is ignored; the activity finishes below
                            }
                            // The activity closes without a purchase-fail report on this path.
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when an owned SUBS purchase's first SKU equals skuId, and stores that
     * purchase's token in oldPurchaseToken; the first match wins. A null skuId never matches, so
     * it returns false.
     */
    public Boolean hasSubsItem(String skuId) {
        /********************* 구독 아이템 조회 시작! ***************************/
        List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        Boolean itemCheck = false;

        // no subscription item..
        if(purchasesList.isEmpty()) {
            PPLog.e("There is no subscribe Item");
            itemCheck = false;
        } else {
            for (Purchase purchase : purchasesList) {
                String productId = purchase.getSkus().get(0);
                String orderId = purchase.getOrderId();
                String purchaseToken = purchase.getPurchaseToken();
                // product id is the old subscription item
                if (productId.equals(skuId)) {
                    oldPurchaseToken = purchaseToken;
                    PPLog.d(orderId + " in user_inventory., purchase Token:" + oldPurchaseToken);
                    itemCheck = true;
                    break;
                }
            }
        }
        /********************* 구독 아이템 조회 완료! ***************************/

        if(itemCheck) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps library response codes and local codes to MarketFailException; any code not listed
     * becomes API_ERR_PAY_GOOGLE_UNKNOWN. Example: DEVELOPER_ERROR gives
     * API_ERR_PAY_GOOGLE_DEVELOPER, and the literal 9 gives API_ERR_DUPLICATED_ASYNCPROCESS.
     */
    private MarketFailException createMarketException(int iapResponseCode) {
        switch (iapResponseCode) {
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
            // -1005 is passed in for a user-cancelled purchase flow
            case -1005:
                return new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
            case BillingClient.BillingResponseCode.ERROR:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
            // -1004 and USER_CANCELED share a result; onPurchasesUpdated passes -1005 for a
            // cancelled flow, so that path reaches API_ERR_PAY_USER_CANCEL instead.
            case -1004:
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
            case 9:
                return new MarketFailException(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS);
            default:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
        }
    }

    private void verifyPurchaseToServer(final Purchase purchase, String tid) {
        /** PP 자체 서버 통신 - 구글 결제 영수증 체크 **/
        String json = Utility.convertToGoogleOrder(purchase.getOriginalJson(), purchase.getSignature(), developerPayload);

        // An empty string from convertToGoogleOrder means the receipt could not be converted; the
        // failure is reported with the purchase's own time and API_ERR_UNKNOWN.
        if (json.length() == 0) {
            PPLog.e(TAG, "convertToGoogleOrder error.");
            JSONManager.invokeOnPurchaseFail(storeInAppId, purchase.getPurchaseTime(),
                    new MarketFailException(ErrorCode.API_ERR_UNKNOWN));
            billingClient.endConnection();
            finish();
            return;
        } else {
            // The current time in milliseconds, as a string, names this verification; the same
            // value goes to the register call and to each log event in its callbacks.
            final String thread_name = Long.toString(System.currentTimeMillis());
            PPCore.getInstance().executeElk(
                    Long.toString(PPCore.getInstance().getConfig().appId),
                    Long.toString(PPCore.getInstance().getMemerId()),
                    "billing_sdk_call_verify",
                    thread_name,
                    "GoogleMarket");
            // Sends the converted receipt along with payid from the payload response; the activity
            // closes in either callback.
            PPCore.getInstance().registerProductOfGooglePlayMarketV4_NEW(thread_name,
                    json, payid, new ApiCallbackAdapter<List<GoogleIAPResult>>() {

                @Override
                public void onError(Throwable error) {
                    super.onError(error);

                    PPCore.getInstance().executeElk(
                            Long.toString(PPCore.getInstance().getConfig().appId),
                            Long.toString(PPCore.getInstance().getMemerId()),
                            "billing_sdk_callback_fail_verify",
                            thread_name,
                            "GoogleMarket");

                    PPLog.d(TAG, "pp registerMarketV3 error : " + error.toString());
                    // The server error is passed to the caller unchanged, together with the
                    // purchase time.
                    JSONManager.invokeOnPurchaseFail(storeInAppId, purchase.getPurchaseTime(), error);

                    billingClient.endConnection();
                    finish();
                }

                @Override
                public void onSuccess(List<GoogleIAPResult> resultList) {
                    super.onSuccess(resultList);

                    PPCore.getInstance().executeElk(
                            Long.toString(PPCore.getInstance().getConfig().appId),
                            Long.toString(PPCore.getInstance().getMemerId()),
                            "billing_sdk_callback_success_verify",
                            thread_name,
                            "GoogleMarket");

                    // Each result is handled on its own. Already-effected items are only logged.
                    // Successful ones store their token in PPBillingUtil.purchaseTokenMap by pay
                    // id and are reported. The rest are reported as API_ERR_PAY_VERIFY. An empty
                    // list sends no report at all.
                    for (GoogleIAPResult result : resultList) {
                        if(result.getIsEffected()) {
                            PPLog.d(TAG, "pp registerMarketV3 result: already item effectuate! product_id:" + result.getProductId());
                        } else if(result.getResult()) {
                            // The token is stored before invokeOnPurchase, so the map already
                            // holds the entry when the purchase is reported.
                            PPBillingUtil.purchaseTokenMap.put(result.getPayId(), result.getGooglePurchaseToken());

                            JSONManager.invokeOnPurchase(
                                    result.getProductId(),
                                    result.getOrderId(),
                                    result.getProductType(),
                                    result.getPayId(),
                                    null,
                                    result.getUserPayload(),
                                    result.getPurchaseToken(),
                                    result.getTime(),
                                    result.getSubs_auto_renewing_yn(),
                                    result.getSubs_start_datetime(),
                                    result.getSubs_expire_datetime(),
                                    false);

                            // acknowledge for SUBS purchase
                            if("subs".equals(result.getProductType())) {
                                // Only results whose product type is "subs" are acknowledged here,
                                // through PPBillingUtil, using the Google token and pay id.
                                PPBillingUtil.acknowledgePurchase(result.getGooglePurchaseToken(), result.getPayId());
                            }
                        } else {
                            PPLog.d(TAG, "pp registerMarketV3 result error");
                            JSONManager.invokeOnPurchaseFail(storeInAppId, purchase.getPurchaseTime(), new MarketFailException(ErrorCode.API_ERR_PAY_VERIFY));
                        }
                    }

                    // The connection is closed once, after every result has been handled, whatever
                    // the individual outcomes.
                    billingClient.endConnection();
                    finish();
                }
            });
        }
    }
}
