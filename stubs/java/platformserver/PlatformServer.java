// Stand-in for the game's platform server, which is not rebuilt: a small HTTP server on 127.0.0.1
// (a free port) that answers the SDK's PPCore from its own records, kept in memory. Each call is
// a POST of a JSON body; the answer is {"code": 0, "data": ...}, or a refusal {"code": N,
// "message": ...}. Members are found by their Firebase uid, whose identities it reads from the
// payload of the JWT-shaped ID token; "session" names the logged-in member of a call.
package platformserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlatformServer {
    private static final Map<String, String> SNS_PROVIDERS = Map.of("FB", "facebook.com", "APPLE", "apple.com");

    private final HttpServer http;
    /** Product id to its use type, "SUBSCRIPTION" for a subscription. */
    private final Map<String, String> useTypes;
    private final List<JsonObject> members = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, JsonObject> pays = new LinkedHashMap<>();
    /** Order id to each Google receipt the server was sent. */
    private final Map<String, JsonObject> receipts = new HashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public PlatformServer(Map<String, String> useTypes) throws IOException {
        this.useTypes = useTypes;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The pay record of payId, as the server keeps it. */
    public synchronized JsonObject pay(String payId) {
        return pays.get(payId).deepCopy();
    }

    /** The receipt of the Google order orderId, as the server keeps it. */
    public synchronized JsonObject receipt(String orderId) {
        return receipts.get(orderId).deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            answer.add("data", route(exchange.getRequestURI().getPath(), JsonParser.parseReader(in).getAsJsonObject()));
            answer.addProperty("code", 0);
        } catch (Refusal refusal) {
            answer.addProperty("code", refusal.code);
            answer.addProperty("message", refusal.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String path, JsonObject body) {
        switch (path) {
            case "/login/firebase":
                return login(body);
            case "/login/conflict":
                return conflict(body);
            case "/logout":
                if (sessions.remove(string(body, "session")) == null) {
                    throw new Refusal(401, "not logged in");
                }
                return new JsonPrimitive(true);
            case "/unlink":
                return unlink(body);
            case "/purchase/payload":
                return payload(body);
            case "/purchase/verify":
                return verify(body);
            case "/purchase/finish":
                findPay(string(body, "pay_id")).addProperty("status", "finished");
                return new JsonPrimitive(true);
            case "/purchase/force_finish":
                return forceFinish(body);
            case "/log":
                logs.add(body);
                return new JsonPrimitive(true);
            default:
                throw new Refusal(404, "no such call: " + path);
        }
    }

    private JsonElement login(JsonObject body) {
        String uid = string(body, "uid");
        JsonObject token = tokenPayload(body);
        JsonObject member = memberOf(uid);
        if (member == null) {
            member = new JsonObject();
            member.addProperty("member_id", members.size() + 1);
            member.addProperty("firebase_uid", uid);
            members.add(member);
        }
        member.add("identities", token.getAsJsonObject("firebase").get("identities"));
        String session = UUID.randomUUID().toString();
        sessions.put(session, member);
        JsonObject answer = member.deepCopy();
        answer.addProperty("session", session);
        answer.addProperty("action", string(body, "action"));
        return answer;
    }

    private JsonElement conflict(JsonObject body) {
        String providerId = SNS_PROVIDERS.getOrDefault(string(body, "sns"), string(body, "sns"));
        JsonArray conflicts = new JsonArray();
        for (JsonObject member : members) {
            JsonArray ids = member.getAsJsonObject("identities").getAsJsonArray(providerId);
            if (ids != null && ids.contains(body.get("sns_user_id"))) {
                JsonObject holder = new JsonObject();
                holder.add("member_id", member.get("member_id"));
                holder.add("firebase_uid", member.get("firebase_uid"));
                conflicts.add(holder);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("conflict_list", conflicts);
        return answer;
    }

    private JsonElement unlink(JsonObject body) {
        JsonObject token = tokenPayload(body);
        JsonObject member = memberOf(string(body, "uid"));
        if (member == null) {
            throw new Refusal(404, "no member of this user");
        }
        member.add("identities", token.getAsJsonObject("firebase").get("identities"));
        return member.deepCopy();
    }

    private JsonElement payload(JsonObject body) {
        JsonObject member = sessionMember(body);
        String productId = string(body, "inapp_id");
        String useType = useTypes.get(productId);
        if (useType == null) {
            throw new Refusal(404, "no such product: " + productId);
        }
        JsonObject pay = new JsonObject();
        pay.addProperty("pay_id", "PAY" + (pays.size() + 1));
        pay.add("member_id", member.get("member_id"));
        pay.addProperty("product_id", productId);
        pay.addProperty("tid", string(body, "tid"));
        pay.addProperty("user_payload", string(body, "user_payload"));
        pay.addProperty("developer_payload", UUID.randomUUID().toString());
        pay.addProperty("status", "issued");
        pays.put(pay.get("pay_id").getAsString(), pay);
        JsonObject answer = new JsonObject();
        answer.add("payId", pay.get("pay_id"));
        answer.add("developerPayload", pay.get("developer_payload"));
        answer.addProperty("obfuscatedAccountId", UUID.nameUUIDFromBytes(member.get("member_id").toString().getBytes()).toString());
        answer.addProperty("useType", useType);
        return answer;
    }

    /**
     * Verifies each order of the receipt against a pay record: the one of the pay id sent with it,
     * of the receipt when verified before, or of its developer payload, else an open record of that
     * product. A receipt with no record is to be force-finished; a record of another member gives
     * wrong_member.
     */
    private JsonElement verify(JsonObject body) {
        JsonObject member = sessionMember(body);
        String payId = string(body, "pay_id");
        JsonArray results = new JsonArray();
        for (JsonElement element : body.getAsJsonObject("receipt").getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject();
            JsonObject google = JsonParser.parseString(string(order, "google_purchase_original_json")).getAsJsonObject();
            String orderId = string(google, "orderId");
            String productId = string(google, "productId");
            String token = string(google, "purchaseToken");
            JsonObject receipt = receipts.computeIfAbsent(orderId, id -> new JsonObject());
            receipt.addProperty("product_id", productId);
            receipt.addProperty("google_purchase_token", token);

            JsonObject pay = payId != null && !payId.isEmpty() ? pays.get(payId)
                    : receipt.has("pay_id") ? pays.get(string(receipt, "pay_id")) : null;
            for (JsonObject record : pays.values()) {
                if (pay == null && record.get("developer_payload").getAsString().equals(string(order, "developer_payload"))) {
                    pay = record;
                }
            }
            for (boolean own : new boolean[] {true, false}) { // the member's open record first, then another's
                for (JsonObject record : pays.values()) {
                    if (pay == null && (!own || record.get("member_id").equals(member.get("member_id")))
                            && string(record, "product_id").equals(productId) && "issued".equals(string(record, "status"))) {
                        pay = record;
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("orderId", orderId);
            result.addProperty("productId", productId);
            result.addProperty("productType", "SUBSCRIPTION".equals(useTypes.get(productId)) ? "subs" : "inapp");
            result.addProperty("googlePurchaseToken", token);
            result.add("time", google.get("purchaseTime"));
            if (pay == null || !string(pay, "product_id").equals(productId)) {
                result.addProperty("result", false);
                result.addProperty("forceReceipt", pay == null);
            } else if (!pay.get("member_id").equals(member.get("member_id"))) {
                result.addProperty("result", false);
                result.add("wrongMember", pay.get("member_id"));
            } else if (pay.has("google_purchase_token") && !token.equals(string(pay, "google_purchase_token"))) {
                result.addProperty("result", false);
            } else {
                result.addProperty("isEffected", pay.has("google_purchase_token"));
                result.addProperty("result", true);
                if (!pay.has("google_purchase_token")) {
                    pay.addProperty("google_purchase_token", token);
                    pay.addProperty("order_id", orderId);
                    pay.addProperty("purchase_token", UUID.randomUUID().toString());
                    pay.addProperty("status", "verified");
                }
                receipt.add("pay_id", pay.get("pay_id"));
                result.add("payId", pay.get("pay_id"));
                result.add("userPayload", pay.get("user_payload"));
                result.add("purchaseToken", pay.get("purchase_token"));
                result.addProperty("isTokenFinish", "finished".equals(string(pay, "status")));
                if ("subs".equals(result.get("productType").getAsString())) {
                    Instant start = Instant.ofEpochMilli(google.get("purchaseTime").getAsLong());
                    result.addProperty("subs_auto_renewing_yn", "Y");
                    result.addProperty("subs_start_datetime", start.toString());
                    result.addProperty("subs_expire_datetime", start.plus(30, ChronoUnit.DAYS).toString());
                }
            }
            results.add(result);
        }
        return results;
    }

    /** Marks the receipts of the order ids, and their pay records, finished; all or none. */
    private JsonElement forceFinish(JsonObject body) {
        JsonArray orderIds = body.getAsJsonArray("order_ids");
        for (JsonElement orderId : orderIds) {
            if (!receipts.containsKey(orderId.getAsString())) {
                throw new Refusal(404, "no such order: " + orderId.getAsString());
            }
        }
        for (JsonElement orderId : orderIds) {
            JsonObject receipt = receipts.get(orderId.getAsString());
            receipt.addProperty("force_finished", true);
            if (receipt.has("pay_id")) {
                pays.get(string(receipt, "pay_id")).addProperty("status", "finished");
            }
        }
        return new JsonPrimitive(true);
    }

    private JsonObject findPay(String payId) {
        JsonObject pay = pays.get(payId);
        if (pay == null) {
            throw new Refusal(404, "no such pay id: " + payId);
        }
        return pay;
    }

    private JsonObject sessionMember(JsonObject body) {
        JsonObject member = sessions.get(string(body, "session"));
        if (member == null) {
            throw new Refusal(401, "not logged in");
        }
        return member;
    }

    private JsonObject memberOf(String uid) {
        for (JsonObject member : members) {
            if (string(member, "firebase_uid").equals(uid)) {
                return member;
            }
        }
        return null;
    }

    /** The payload of the ID token, which must be of the user uid. */
    private static JsonObject tokenPayload(JsonObject body) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(string(body, "jwt").split("\\.")[1]), StandardCharsets.UTF_8);
            JsonObject token = JsonParser.parseString(payload).getAsJsonObject();
            if (string(token, "user_id").equals(string(body, "uid"))) {
                return token;
            }
        } catch (RuntimeException e) {
            // refused below
        }
        throw new Refusal(401, "the token is not of this user");
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
