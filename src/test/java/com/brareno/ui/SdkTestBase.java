/*
 * Before each test, starts a PlatformServer with the product types and initialises PPImpl against
 * its url. The delegate records every callback into lists that the tests read. It also signs
 * Firebase out, resets PlayStore and fills its catalog, and builds a plain Activity to act as the
 * game. The helpers drive login, purchase and pay-record creation through the SDK's own entry
 * points. await idles the main looper until a condition holds, because the billing stub and the
 * SDK deliver their answers through posted work.
 */
package com.brareno.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.PlayStore;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.purchase.GoogleIAPRequest2;
import com.brareno.ui.activity.firebase.AppleAuth;
import com.brareno.ui.activity.firebase.FacebookAuth;
import com.brareno.ui.internal.googleplay.PPBillingActivity;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import platformserver.PlatformServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Starts the platform server stand-in and initialises the SDK against it, as a game does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected PlatformServer server;
    protected PPImpl sdk;
    protected Activity game;
    protected final List<String> purchases = new ArrayList<>();
    protected final List<String> purchaseFails = new ArrayList<>();
    protected final List<String> retries = new ArrayList<>();
    protected final List<String> logoutFails = new ArrayList<>();
    protected int retryEnds;

    @Before
    public void startSdk() throws Exception {
        // The server lists sword, but the store catalog below does not, which gives the tests an
        // item the server sells and the store lacks.
        server = new PlatformServer(Map.of("gem", "CONSUMABLE", "potion", "CONSUMABLE", "sword", "CONSUMABLE",
                "vip_month", "SUBSCRIPTION", "vip_year", "SUBSCRIPTION"));
        // This delegate is the only way purchase, retry and logout-failure outcomes reach the
        // tests, which read the lists and counter below.
        sdk = PPImpl.init(RuntimeEnvironment.getApplication(), 7, server.url(), new PPDelegate() {
            public void onPurchase(String msg) { purchases.add(msg); }
            public void onPurchaseFail(String msg) { purchaseFails.add(msg); }
            public void onRetryPurchase(String msg) { retries.add(msg); }
            public void onRetryUnfinishedPurchaseEnd() { retryEnds++; }
            public void onLogoutFail(String msg) { logoutFails.add(msg); }
        });
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Firebase and PlayStore keep state in static instances, so both are reset before each
        // test.
        FirebaseAuth.getInstance().signOut();
        PlayStore.reset();
        PlayStore.addProduct("gem", SkuType.INAPP, "$0.99");
        PlayStore.addProduct("potion", SkuType.INAPP, "$1.99");
        PlayStore.addProduct("vip_month", SkuType.SUBS, "$4.99");
        PlayStore.addProduct("vip_year", SkuType.SUBS, "$39.99");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until check holds. */
    protected static void await(BooleanSupplier check) {
        // Ten seconds of wall time. On timeout the assertion fails the test instead of letting it
        // hang.
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(5);
        }
    }

    protected static void idle(long millis) {
        // Runs queued main-looper work, sleeps so replies from other threads can arrive, then runs
        // what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        LockSupport.parkNanos(millis * 1000000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static class Result implements PPCallback {
        public String success;
        public String error;

        public void onSuccess(String value) { success = value; }
        public void onError(String errmsg) { error = errmsg; }
        /**
         * True once either callback has fired, which is the condition await waits on.
         */
        boolean done() { return success != null || error != null; }
    }

    protected static JSONObject json(String msg) throws Exception {
        return new JSONObject(msg);
    }

    protected static SharedPreferences cache() {
        // Mode 0 is MODE_PRIVATE. Tests read the SDK's cache file to see what login stored or
        // sign-out cleared.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pp_data_cache", 0);
    }

    protected Intent nextStarted() {
        return shadowOf(game).getNextStartedActivity();
    }

    /** Signs in with Apple through the SDK's login start; the LOGIN callback's outcome. */
    protected Result apple(String action) {
        Result result = new Result();
        sdk.login(game, "APPLE", action, result);
        // The Apple screen is built from the intent login started, and its setup alone completes
        // sign-in, with no result to feed back.
        Robolectric.buildActivity(AppleAuth.class, nextStarted()).setup();
        await(result::done);
        return result;
    }

    /** Facebook login with the action; the person ends the dialog with resultCode as userId. */
    protected Result facebook(String action, int resultCode, String userId) {
        Result result = new Result();
        sdk.login(game, "FB", action, result);
        FacebookAuth auth = Robolectric.buildActivity(FacebookAuth.class, nextStarted()).setup().get();
        // Some actions end before any dialog, such as a refused link, so a result is fed in only
        // when none has arrived.
        if (!result.done()) {
            shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, resultCode,
                    new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId));
        }
        await(result::done);
        return result;
    }

    /** Starts PPBillingActivity from PPImpl's purchase start. */
    protected ActivityController<PPBillingActivity> purchase(String sku, String tid, int priceRatio, String oldSku) {
        sdk.purchase(game, sku, tid, "payload-" + sku, priceRatio, oldSku);
        // Building from the started intent means the activity runs on the extras PPImpl really
        // set.
        return Robolectric.buildActivity(PPBillingActivity.class, nextStarted()).setup();
    }

    /** A pay record issued by the server for sku, as at the start of a purchase. */
    protected String payload(String sku) {
        // A one-element array lets the anonymous callback hand the pay id back to this method.
        String[] payId = new String[1];
        // Asks PPCore directly with a fresh transaction id and the same payload-sku form
        // purchase() uses.
        PPCore.getInstance().getGoogleIAPRequestInfoV3(sku, sdk.generateTransactionID(), "payload-" + sku,
                new ApiCallbackAdapter<GoogleIAPRequest2>() {
                    @Override
                    public void onSuccess(GoogleIAPRequest2 result) {
                        payId[0] = result.getPayId();
                    }
                });
        await(() -> payId[0] != null);
        return payId[0];
    }

    protected String status(String payId) {
        // Reads the server's record for payId, for example "verified" after a retry and "finished"
        // after a finish.
        return server.pay(payId).get("status").getAsString();
    }
}
