/*
 * Keeps the SDK's config and the logged-in member, and sends every platform server call through
 * request. request adds app_id, and the session once someone is logged in, then POSTs the body on
 * a new thread. On that thread it parses the answer and turns data into a result with a reader
 * function. The outcome is posted to the main thread. Readers run on the worker thread, so a login
 * or logout has already changed loginMember before its callback runs. init must come first,
 * because getInstance is null until then.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.purchase.GoogleIAPRequest2;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

/**
 * The SDK's core: its config, the logged-in member and the calls to the platform server. Each call
 * is one HTTP POST of a JSON body to the server whose address is in the config, made off the main
 * thread; its answer, {"code": 0, "data": ...} or a refusal {"code": N, "message": ...}, reaches
 * the callback on the main thread.
 */
public class PPCore {
    private static final String TAG = "pplus_core";
    private static final int TIMEOUT_MS = 15000;
    /**
     * Replaced on every init, so only the latest config and context are used.
     */
    private static PPCore instance;

    private final Context ctx;
    private final Config config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Volatile because readers on worker threads write it while other threads read it.
     */
    private volatile Member loginMember;

    /** The SDK's settings, given by the game at initialisation. */
    public static class Config {
        public final long appId;
        /** The platform server's address, such as http://127.0.0.1:8080 */
        public final String serverUrl;

        public Config(long appId, String serverUrl) {
            this.appId = appId;
            this.serverUrl = serverUrl;
        }
    }

    /** The member that the platform server logged in. */
    public static class Member {
        private final long memberId;
        private final String session;

        Member(long memberId, String session) {
            this.memberId = memberId;
            this.session = session;
        }

        public long getMemberId() {
            return memberId;
        }
    }

    private PPCore(Context ctx, Config config) {
        // The application context is kept so that no Activity is held.
        this.ctx = ctx.getApplicationContext();
        this.config = config;
    }

    public static PPCore init(Context ctx, Config config) {
        instance = new PPCore(ctx, config);
        // Opens the cache that loginByFirebaseAuth writes to.
        PPDataCacheManager.init(instance.ctx);
        return instance;
    }

    /** Null until the SDK is initialised. */
    public static PPCore getInstance() {
        return instance;
    }

    public Context getCtx() {
        return ctx;
    }

    public Config getConfig() {
        return config;
    }

    public Member getLoginMember() {
        return loginMember;
    }

    /**
     * Reads the member once into a local so a logout between the check and the read cannot cause a
     * null dereference. Returns 0 when no one is logged in.
     */
    public long getMemerId() {
        Member member = loginMember;
        return member == null ? 0 : member.getMemberId();
    }

    /** Logs in the Firebase user; the member and the login info are kept. */
    public void loginByFirebaseAuth(String provider, String uid, String jwt, String action, ApiCallbackAdapter<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("provider", provider);
        body.addProperty("uid", uid);
        body.addProperty("jwt", jwt);
        body.addProperty("action", action);
        // data must be an object with member_id and session. If either is missing, the reader
        // throws before loginMember is set, and the callback gets onError instead.
        request("login/firebase", body, data -> {
            JsonObject member = data.getAsJsonObject();
            loginMember = new Member(member.get("member_id").getAsLong(), member.get("session").getAsString());
            // Stores the whole data object as text under KEY_SHARED_LOGIN_INFO.
            PPDataCacheManager.putString("KEY_SHARED_LOGIN_INFO", member.toString());
            return member;
        }, callback);
    }

    /** Lists the members that hold the identity sns/snsUserId, as {"conflict_list": [...]}. */
    public void conflictCheckFirebase(String sns, String snsUserId, ApiCallbackAdapter<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("sns", sns);
        body.addProperty("sns_user_id", snsUserId);
        request("login/conflict", body, JsonElement::getAsJsonObject, callback);
    }

    public void logoutWithFirebaseAuth(ApiCallbackAdapter<Boolean> callback) {
        // The session still goes out with this request, because request reads loginMember before
        // the thread starts. The member is cleared only when the server answers code 0.
        request("logout", new JsonObject(), data -> {
            loginMember = null;
            return data.getAsBoolean();
        }, callback);
    }

    public void unLinkWithFirebaseAuth(ApiCallbackAdapter<JsonObject> callback, String uid, String jwt) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        body.addProperty("jwt", jwt);
        request("unlink", body, JsonElement::getAsJsonObject, callback);
    }

    public void getGoogleIAPRequestInfoV3(String inAppId, String tid, String userPayload, ApiCallbackAdapter<GoogleIAPRequest2> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("inapp_id", inAppId);
        body.addProperty("tid", tid);
        body.addProperty("user_payload", userPayload);
        request("purchase/payload", body, data -> gson.fromJson(data, GoogleIAPRequest2.class), callback);
    }

    /** Has the server verify the receipts of ordersJson, {"orders": [...]}. */
    public void registerProductOfGooglePlayMarketV4_NEW(String threadName, String ordersJson, String payId, ApiCallbackAdapter<List<GoogleIAPResult>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("thread_name", threadName);
        body.addProperty("pay_id", payId);
        // ordersJson is parsed on the calling thread, so malformed text throws to the caller and
        // never reaches the callback.
        body.add("receipt", JsonParser.parseString(ordersJson));
        request("purchase/verify", body,
                data -> gson.fromJson(data, new TypeToken<List<GoogleIAPResult>>() {}.getType()), callback);
    }

    public void finishPurchase(String payId, ApiCallbackAdapter<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("pay_id", payId);
        request("purchase/finish", body, JsonElement::getAsBoolean, callback);
    }

    public void forceFinishPurchase(List<String> orderIds, ApiCallbackAdapter<Boolean> callback) {
        JsonObject body = new JsonObject();
        // The ids go out as a JSON array.
        body.add("order_ids", gson.toJsonTree(orderIds));
        request("purchase/force_finish", body, JsonElement::getAsBoolean, callback);
    }

    public void executeElk(String appId, String memberId, String event, String threadName, String market) {
        JsonObject body = new JsonObject();
        body.addProperty("app", appId);
        body.addProperty("member", memberId);
        body.addProperty("event", event);
        body.addProperty("thread_name", threadName);
        body.addProperty("market", market);
        // A do-nothing callback, so a failed log call is only written to PPLog.
        request("log", body, JsonElement::getAsBoolean, new ApiCallbackAdapter<Boolean>());
    }

    public void executeElk_CustomSend(String category, String json) {
        JsonObject body = new JsonObject();
        body.addProperty("category", category);
        body.addProperty("log", json);
        request("log", body, JsonElement::getAsBoolean, new ApiCallbackAdapter<Boolean>());
    }

    /**
     * Adds app_id and session to the caller's own body object, then does the network work on a
     * thread named after the path, such as pp-core-purchase/verify. Any exception on that thread
     * reaches callback.onError. This covers an HTTP error status, which makes getInputStream
     * throw, a missing "code" or "message", and a reader that throws. The callback is therefore
     * always answered exactly once on the main thread.
     */
    private <T> void request(final String path, final JsonObject body, final Function<JsonElement, T> reader,
                             final ApiCallbackAdapter<T> callback) {
        body.addProperty("app_id", config.appId);
        Member member = loginMember;
        if (member != null) {
            body.addProperty("session", member.session);
        }
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(config.serverUrl + "/" + path).openConnection();
                // The connect and read limits of 15000 ms each apply separately.
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                JsonObject answer;
                try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    answer = JsonParser.parseReader(in).getAsJsonObject();
                }
                // Example: {"code": 3, "message": "x"} becomes RequestFailException(3, "x"), and
                // {"code": 0, "data": true} passes true to the reader.
                int code = answer.get("code").getAsInt();
                if (code != 0) {
                    throw new RequestFailException(code, answer.get("message").getAsString());
                }
                final T result = reader.apply(answer.get("data"));
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                PPLog.e(TAG, path + " failed", e);
                // Only a socket timeout becomes TimeoutException; every other exception is passed
                // on as it is.
                final Exception error = e instanceof SocketTimeoutException ? new TimeoutException(e) : e;
                mainHandler.post(() -> callback.onError(error));
            }
        }, "pp-core-" + path).start();
    }
}
