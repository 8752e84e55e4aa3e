/*
 * Builds every message string the game gets, and routes delegate messages through toDelegate. All
 * builders end in composeDelegateMsg(int, Map), which turns a flat field map into one JSON object.
 * The Throwable form takes result_code and result_msg from the exception, and the purchase
 * builders share purchaseFields. toDelegate runs the delegate call on the calling thread. It drops
 * the message, after logging, when the SDK is not initialised.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.firebase.FirebaseErrorCode;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the one message shape that the game gets, {"code": 0 on success, else an error code,
 * with result_code, result_msg, value, conflict_list and purchase fields where given}, and hands
 * messages to the game's delegate.
 */
public class JSONManager {
    private static final String TAG = "pplus_json";
    private static final int CODE_ERROR = 600;

    public static String composeDelegateMsg(Throwable throwable) {
        return composeDelegateMsg(throwable, null);
    }

    /** A code 600 message; a market failure's code or a server refusal's code is its result_code. */
    public static String composeDelegateMsg(Throwable throwable, Map<String, Object> extras) {
        // Example: RequestFailException(7, "x") gives
        // {"code":600,"result_code":"7","result_msg":"x"}. A TimeoutException has no result_code,
        // and its result_msg is the cause's text.
        Map<String, Object> fields = Util.newMap();
        if (throwable instanceof MarketFailException) {
            fields.put("result_code", ((MarketFailException) throwable).resultCode);
        } else if (throwable instanceof RequestFailException) {
            fields.put("result_code", String.valueOf(((RequestFailException) throwable).code));
        }
        if (throwable != null) {
            fields.put("result_msg", throwable.getMessage());
        }
        // Extras are added last, so they override result_code or result_msg when they use the same
        // key.
        if (extras != null) {
            fields.putAll(extras);
        }
        return composeDelegateMsg(CODE_ERROR, fields);
    }

    public static String composeDelegateMsg(int code, Map<String, Object> extras) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("code", code);
            if (extras != null) {
                for (Map.Entry<String, Object> extra : extras.entrySet()) {
                    Object value = extra.getValue();
                    // Gson values are re-parsed with JSONTokener, so they nest as JSON. Other
                    // values go through JSONObject.wrap, which turns maps and lists into nested
                    // objects and arrays.
                    msg.put(extra.getKey(), value instanceof JsonElement
                            ? new JSONTokener(value.toString()).nextValue() : JSONObject.wrap(value));
                }
            }
        } catch (JSONException e) {
            // Fields added before the failing entry stay in the message, and the rest are lost.
            // HashMap order decides which fields those are.
            PPLog.e(TAG, "composeDelegateMsg", e);
        }
        return msg.toString();
    }

    public static String composeDelegateMsgWithValue(int code, String value) {
        Map<String, Object> extras = Util.newMap();
        extras.put("value", value);
        return composeDelegateMsg(code, extras);
    }

    public static String makeErrorMessage(int code, String resultCode, String resultMsg) {
        Map<String, Object> extras = Util.newMap();
        extras.put("result_code", resultCode);
        extras.put("result_msg", resultMsg);
        return composeDelegateMsg(code, extras);
    }

    /** The Firebase error of a failed task, with the server's conflict list where there is one. */
    public static String makeErrorMessageFirebaseEx(Task<?> task, FirebaseAuthException e, JSONArray conflictList) {
        Map<String, Object> extras = Util.newMap();
        extras.put("result_code", FirebaseErrorCode.getErrorCode(e.getErrorCode()));
        // The Firebase error name also serves as result_msg, while result_code is its mapped code
        // or null.
        extras.put("result_msg", e.getErrorCode());
        extras.put("conflict_list", conflictList);
        return composeDelegateMsg(CODE_ERROR, extras);
    }

    /**
     * Purchase fields plus result_code, result_msg, google_purchase_token and is_token_finish, as
     * one map. Callers can put this map in a message or collect it into a list.
     */
    public static Map<String, Object> makePurchaseItem(String productId, String orderId, String productType, String payId,
                                                       String price, String userPayload, String purchaseToken, long purchaseTime,
                                                       boolean isRestore, String resultCode, String resultMsg,
                                                       String googlePurchaseToken, boolean isTokenFinish) {
        Map<String, Object> item = purchaseFields(productId, orderId, productType, payId, price, userPayload,
                purchaseToken, purchaseTime, isRestore);
        item.put("result_code", resultCode);
        item.put("result_msg", resultMsg);
        item.put("google_purchase_token", googlePurchaseToken);
        item.put("is_token_finish", isTokenFinish);
        return item;
    }

    public static void invokeOnPurchase(String productId, String orderId, String productType, String payId, String price,
                                        String userPayload, String purchaseToken, long purchaseTime, String subsAutoRenewing,
                                        String subsStartDatetime, String subsExpireDatetime, boolean isRestore) {
        Map<String, Object> item = purchaseFields(productId, orderId, productType, payId, price, userPayload,
                purchaseToken, purchaseTime, isRestore);
        item.put("subs_auto_renewing_yn", subsAutoRenewing);
        item.put("subs_start_datetime", subsStartDatetime);
        item.put("subs_expire_datetime", subsExpireDatetime);
        // Code 0, with purchase fields and subscription fields side by side at the top level of
        // the message.
        final String msg = composeDelegateMsg(0, item);
        toDelegate(delegate -> delegate.onPurchase(msg));
    }

    private static Map<String, Object> purchaseFields(String productId, String orderId, String productType, String payId,
                                                      String price, String userPayload, String purchaseToken,
                                                      long purchaseTime, boolean isRestore) {
        Map<String, Object> item = Util.newMap();
        item.put("product_id", productId);
        item.put("order_id", orderId);
        item.put("product_type", productType);
        item.put("pay_id", payId);
        item.put("price", price);
        item.put("user_payload", userPayload);
        item.put("purchase_token", purchaseToken);
        item.put("purchase_time", purchaseTime);
        item.put("is_restore", isRestore);
        return item;
    }

    public static void invokeOnPurchaseFail(String inAppId, long purchaseTime, Throwable throwable) {
        Map<String, Object> extras = Util.newMap();
        extras.put("product_id", inAppId);
        extras.put("purchase_time", purchaseTime);
        // Example: a MarketFailException for API_ERR_PAY_USER_CANCEL on gem_pack gives code 600
        // with result_code "5001", product_id gem_pack and purchase_time.
        final String msg = composeDelegateMsg(throwable, extras);
        toDelegate(delegate -> delegate.onPurchaseFail(msg));
    }

    /** One retried purchase: code 0 when resultCode is empty, else code 600 with that result_code. */
    public static void invokeOnRetryPurchase(String productId, String orderId, String productType, String payId,
                                             String price, String userPayload, String purchaseToken, long purchaseTime,
                                             boolean isRestore, String resultCode, String resultMsg,
                                             String googlePurchaseToken, boolean isTokenFinish) {
        // resultCode must not be null. Example: "5002" gives code 600, and the same "5002" also
        // appears as the item's result_code.
        final String msg = composeDelegateMsg(resultCode.isEmpty() ? 0 : CODE_ERROR, makePurchaseItem(productId, orderId,
                productType, payId, price, userPayload, purchaseToken, purchaseTime, isRestore, resultCode, resultMsg,
                googlePurchaseToken, isTokenFinish));
        toDelegate(delegate -> delegate.onRetryPurchase(msg));
    }

    /** The retried purchases as the value of a code 0 message; null is a code 600 error. */
    public static void invokeOnRetryPurchase(List<Map<String, Object>> items, PPCallback callback) {
        if (items == null) {
            callback.onError(composeDelegateMsg(CODE_ERROR, null));
            return;
        }
        Map<String, Object> extras = Util.newMap();
        extras.put("value", items);
        // The list is nested under "value" as an array of objects.
        callback.onSuccess(composeDelegateMsg(0, extras));
    }

    public static void invokeOnLogoutFail(Throwable throwable) {
        final String msg = composeDelegateMsg(throwable, null);
        toDelegate(delegate -> delegate.onLogoutFail(msg));
    }

    static void toDelegate(Consumer<PPDelegate> call) {
        PPImpl impl = PPImpl.getInstanceIfValid();
        // Drops the message when init has not run, or when a null delegate was given.
        if (impl == null || impl.getDelegate() == null) {
            PPLog.e(TAG, "no delegate: the SDK is not initialised");
            return;
        }
        call.accept(impl.getDelegate());
    }
}
