/*
 * Static helpers that gate screens on the SDK being initialised, build the receipt JSON the server
 * verifies, and pass the retry-finished signal to the delegate through JSONManager. Both JSON
 * builders log their exception under the pplus_util tag and return a usable value instead of
 * throwing: the array as it stood, or an empty string.
 */
package com.brareno.ui.internal;

import android.app.Activity;

import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    private static final String TAG = "pplus_util";

    /** False until the SDK is initialised. */
    public static boolean checkValidInstance_activity(Activity activity) {
        // A null from getInstanceIfValid is the only test made. The activity must be non-null,
        // since its class name goes into the log line.
        if (PPImpl.getInstanceIfValid() == null) {
            PPLog.e(TAG, activity.getLocalClassName() + ": the SDK is not initialised");
            return false;
        }
        return true;
    }

    /** Appends one order to array, made when null, and returns it. */
    public static JSONArray getAccArrayParamsOne(JSONArray array, String originalJson, String signature) {
        if (array == null) {
            array = new JSONArray();
        }
        // On a JSONException the array is returned without the new order, so earlier orders stay
        // and only this one is dropped.
        try {
            array.put(new JSONObject()
                    .put("google_purchase_original_json", originalJson)
                    .put("google_signature", signature));
        } catch (JSONException e) {
            PPLog.e(TAG, "getAccArrayParamsOne", e);
        }
        return array;
    }

    /** The orders JSON, {"orders": [order]}, that the server verifies; "" when it can't be made. */
    public static String convertToGoogleOrder(String originalJson, String signature, String developerPayload) {
        try {
            new JSONObject(originalJson); // a receipt that is no JSON can't be verified
            JSONObject order = new JSONObject()
                    .put("google_purchase_original_json", originalJson)
                    .put("google_signature", signature)
                    .put("developer_payload", developerPayload);
            // For example, receipt {"a":1} with signature s gives
            // {"orders":[{"google_purchase_original_json":"{\"a\":1}",...}]}. The receipt is
            // nested as a string, not as an object.
            return new JSONObject().put("orders", new JSONArray().put(order)).toString();
        } catch (Exception e) {
            PPLog.e(TAG, "convertToGoogleOrder", e);
            return "";
        }
    }

    public static void callDelegateOnRetryUnfinishedPurchaseEnd() {
        JSONManager.toDelegate(PPDelegate::onRetryUnfinishedPurchaseEnd);
    }
}
