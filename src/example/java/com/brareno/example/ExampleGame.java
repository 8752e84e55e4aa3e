/*
 * Runs the SDK end to end as a game would, inside one Robolectric test. A delegate prints and
 * counts every message, then login, one purchase and the retry of unfinished purchases run in
 * turn. Robolectric only records the screens the SDK starts, so after each step the test builds
 * the started screen itself. It then pumps the main looper until the count has reached the total
 * that step expects.
 */
package com.brareno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.brareno.core.PPCallback;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.firebase.AppleAuth;
import com.brareno.ui.internal.googleplay.PPBillingActivity;
import com.brareno.ui.internal.googleplay.PPBillingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import platformserver.PlatformServer;

/**
 * The game's part, under Robolectric: initialise the SDK against the platform server stand-in,
 * sign in with Apple, buy one item (the store stand-in answers unpaid), retry unfinished
 * purchases, and print each message the SDK hands the game. Run: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Number of messages printed so far; waitFor compares it with the running total that each step
     * expects.
     */
    private int messages;

    private void print(String kind, String msg) {
        System.out.println(kind + ": " + msg);
        messages++;
    }

    /** Lets the SDK's screens and server calls run until count messages have come. */
    private void waitFor(int count) throws InterruptedException {
        // At most 1000 rounds of about 10 ms, so a step gets roughly ten seconds. The loop ends as
        // soon as messages reaches count, and on timeout it just returns without failing the test.
        for (int i = 0; i < 1000 && messages < count; i++) {
            // Runs what is queued on the main looper, where the SDK posts its server answers;
            // without it those callbacks would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void play() throws Exception {
        // The server is given one product, gem_pack, of type CONSUMABLE.
        PlatformServer server = new PlatformServer(Map.of("gem_pack", "CONSUMABLE"));
        PlayStore.addProduct("gem_pack", BillingClient.SkuType.INAPP, "$0.99");
        // App id 1001 and the server's address become the SDK's config, and every request goes to
        // that address.
        PPImpl sdk = PPImpl.init(RuntimeEnvironment.getApplication(), 1001, server.url(), new PPDelegate() {
            public void onPurchase(String msg) { print("purchase", msg); }
            public void onPurchaseFail(String msg) { print("purchase failed", msg); }
            public void onRetryPurchase(String msg) { print("retried purchase", msg); }
            public void onRetryUnfinishedPurchaseEnd() { print("retry", "end"); }
            public void onLogoutFail(String msg) { print("logout failed", msg); }
        });
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        sdk.login(game, "APPLE", "signin", new PPCallback() {
            public void onSuccess(String value) { print("login", value); }
            public void onError(String errmsg) { print("login failed", errmsg); }
        });
        // Takes the intent that login started and builds that screen, so the sign-in flow runs and
        // can answer the login callback.
        Robolectric.buildActivity(AppleAuth.class, shadowOf(game).getNextStartedActivity()).setup();
        waitFor(1);

        // A priceRatio of 99 makes this a plain purchase, so no old product is named and null is
        // passed.
        sdk.purchase(game, "gem_pack", sdk.generateTransactionID(), "level-3-reward", 99, null);
        Robolectric.buildActivity(PPBillingActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        waitFor(2);

        // Expected to bring the third message, which is counted by waitFor(3).
        PPBillingUtil.retryUnfinishedTransaction();
        waitFor(3);
        server.stop();
    }
}
