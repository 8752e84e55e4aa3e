/*
 * The facade that the game calls. init builds PPCore first, then this instance holding the game's
 * delegate; JSONManager later reaches that delegate through getInstanceIfValid. login and purchase
 * each start an SDK screen with the needed extras. login parks the game's callback in
 * CallbackManager so the screen can answer it. The two Firebase methods go straight to PPCore and
 * turn its answer into a message with valueTo.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.activity.firebase.AppleAuth;
import com.brareno.ui.activity.firebase.FacebookAuth;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.googleplay.PPBillingActivity;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The facade that the game calls. {@link #init} is the SDK's start.
 */
public class PPImpl {
    private static PPImpl instance;

    private final PPDelegate delegate;
    /**
     * Counts transaction ids so that two ids made in the same millisecond still differ.
     */
    private final AtomicLong transactionCount = new AtomicLong();

    private PPImpl(PPDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Initialises the SDK for the app id, against the platform server at serverUrl (a setting of
     * the game), with the game's delegate.
     */
    public static PPImpl init(Context context, long appId, String serverUrl, PPDelegate delegate) {
        PPCore.init(context, new PPCore.Config(appId, serverUrl));
        instance = new PPImpl(delegate);
        return instance;
    }

    /** The instance once the SDK is initialised, else null. */
    public static PPImpl getInstanceIfValid() {
        // Checks PPCore as well, so a stale instance is not returned while PPCore is unset.
        return PPCore.getInstance() == null ? null : instance;
    }

    public PPDelegate getDelegate() {
        return delegate;
    }

    public String generateTransactionID() {
        // Needs PPCore initialised, or this throws. Example: app id 1001 gives 1001-<current
        // millis>-1 on the first call.
        return PPCore.getInstance().getConfig().appId + "-" + System.currentTimeMillis() + "-" + transactionCount.incrementAndGet();
    }

    /**
     * Signs in with sns "APPLE" or "FB"; action "signin", or for Facebook any other action to
     * link. The callback gets the outcome.
     */
    public void login(Activity activity, String sns, String action, PPCallback callback) {
        // Any other sns, including null, leaves auth null.
        Class<?> auth = "APPLE".equals(sns) ? AppleAuth.class : "FB".equals(sns) ? FacebookAuth.class : null;
        if (auth == null) {
            // Fails at once with a bare {"code":600} message and starts no screen.
            callback.onError(JSONManager.composeDelegateMsg(600, null));
            return;
        }
        // One slot per key, so a second login before the first screen answers replaces the earlier
        // callback.
        CallbackManager.put(CallbackManager.LOGIN, callback);
        activity.startActivity(new Intent(activity, auth).putExtra("SNS_ACTION", action));
    }

    /**
     * Buys inAppId. priceRatio 99 is a plain purchase; any other value changes the subscription
     * oldInAppId with that proration mode. The outcome goes to the delegate.
     */
    public void purchase(Activity activity, String inAppId, String userTid, String userPayload, int priceRatio, String oldInAppId) {
        // Only packs the arguments as extras. All checks and the outcome happen in
        // PPBillingActivity.
        activity.startActivity(new Intent(activity, PPBillingActivity.class)
                .putExtra("INAPP_ID", inAppId)
                .putExtra("USER_TID", userTid)
                .putExtra("USER_PAYLOAD", userPayload)
                .putExtra("PRICE_RATIO", priceRatio)
                .putExtra("OLD_INAPPID", oldInAppId));
    }

    public void loginByFirebaseAuthNeon(PPCallback callback, String provider, String uid, String jwt, String action) {
        PPCore.getInstance().loginByFirebaseAuth(provider, uid, jwt, action, valueTo(callback));
    }

    public void conflictwithcheckFirebase(String sns, String snsUserId, PPCallback callback) {
        PPCore.getInstance().conflictCheckFirebase(sns, snsUserId, valueTo(callback));
    }

    /** The server's answer as the value of a code 0 message. */
    private static ApiCallbackAdapter<JsonObject> valueTo(final PPCallback callback) {
        return new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject value) {
                // The JsonObject is nested under "value"; composeDelegateMsg parses it into JSON
                // rather than quoting it as text.
                Map<String, Object> extras = Util.newMap();
                extras.put("value", value);
                callback.onSuccess(JSONManager.composeDelegateMsg(0, extras));
            }

            @Override
            public void onError(Throwable throwable) {
                // A server refusal keeps its code as result_code. Other failures carry only
                // result_msg.
                callback.onError(JSONManager.composeDelegateMsg(throwable, null));
            }
        };
    }
}
