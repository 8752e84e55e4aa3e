/*
 * Drives PPBillingUtil against an Apple-signed-in member and checks both sides: the Play account
 * (owned, acknowledged) and the server's pay status. payload(sku) opens a server pay record, and
 * the finish calls and retry messages refer to its pay id. Retry outcomes come back through
 * SdkTestBase's retries list and retryEnds counter, so each retry is awaited by counting end
 * signals.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.brareno.core.model.PayErrorCode;
import com.brareno.ui.internal.googleplay.PPBillingUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J10 to J15: finishing, force finishing and retrying purchases, and the verification results. */
public class BillingUtilTest extends SdkTestBase {

    @Test
    public void acknowledgeFinishesASubscription() {
        apple("signin");
        String payId = payload("vip_month");
        Purchase subscription = PlayStore.grant("vip_month", null);
        PPBillingUtil.acknowledgePurchase(subscription.getPurchaseToken(), payId);
        // A subscription is acknowledged rather than consumed. The test waits until the
        // acknowledged flag and the server's finished status both hold.
        await(() -> PlayStore.acknowledged(subscription.getPurchaseToken()) && "finished".equals(status(payId)));
    }

    @Test
    public void finishByOrderIdConsumes() {
        apple("signin");
        String payId = payload("gem");
        Purchase gem = PlayStore.grant("gem", null);
        PPBillingUtil.finishPurchase(gem.getOrderId(), payId);
        // A consumed in-app item leaves the account, so owned(token) turning null is how the
        // consume shows.
        await(() -> PlayStore.owned(gem.getPurchaseToken()) == null && "finished".equals(status(payId)));
    }

    @Test
    public void finishByTokenConsumes() {
        apple("signin");
        String payId = payload("gem");
        Purchase gem = PlayStore.grant("gem", null);
        PPBillingUtil.finishPurchaseWithToken(gem.getPurchaseToken(), payId);
        await(() -> PlayStore.owned(gem.getPurchaseToken()) == null && "finished".equals(status(payId)));
    }

    @Test
    public void forceFinishConsumesOnlyWhatTheServerMarked() {
        apple("signin");
        Purchase unknown = PlayStore.grant("potion", null);
        // The order was never verified, so force finishing must leave it owned. idle(500) gives a
        // wrong consume time to happen before the check.
        PPBillingUtil.forceFinishPurchase(List.of(unknown.getOrderId())); // never sent to the server
        idle(500);
        assertNotNull(PlayStore.owned(unknown.getPurchaseToken()));

        String payId = payload("gem");
        Purchase gem = PlayStore.grant("gem", null);
        Result verified = new Result();
        // Waiting on the callback before force finishing makes sure the server has the gem's order
        // when forceFinishPurchase runs.
        PPBillingUtil.retryUnfinishedTransaction(verified); // the server now knows both orders
        await(verified::done);
        PPBillingUtil.forceFinishPurchase(List.of(gem.getOrderId()));
        await(() -> PlayStore.owned(gem.getPurchaseToken()) == null);
        assertEquals("finished", status(payId));
        // The server flags the receipt as force finished, which tells this path apart from an
        // ordinary finish.
        assertTrue(server.receipt(gem.getOrderId()).get("force_finished").getAsBoolean());
    }

    @Test
    public void retryVerifiesThenSignalsTheEnd() throws Exception {
        apple("signin");
        // With nothing owned, the retry still sends one end signal and no per-purchase message.
        PPBillingUtil.retryUnfinishedTransaction();
        await(() -> retryEnds == 1);
        assertTrue(retries.isEmpty());

        String payId = payload("gem");
        PlayStore.grant("gem", null);
        PPBillingUtil.retryUnfinishedTransaction();
        // retryEnds counts across the whole test, so the second run is awaited at 2.
        await(() -> retryEnds == 2);
        JSONObject retry = json(retries.remove(0));
        assertEquals(0, retry.getInt("code"));
        assertEquals(payId, retry.getString("pay_id"));
        // Retry only verifies: the record stays verified because no finish call follows.
        assertEquals("verified", status(payId));
    }

    @Test
    public void retryCallbackGetsTheListOrAnError() throws Exception {
        apple("signin");
        Result none = new Result();
        PPBillingUtil.retryUnfinishedTransaction(none);
        await(none::done);
        // With nothing to retry, the callback gets onError with code 600 instead of an empty list.
        assertEquals(600, json(none.error).getInt("code"));

        String payId = payload("vip_month");
        Purchase subscription = PlayStore.grant("vip_month", null);
        Result result = new Result();
        PPBillingUtil.retryUnfinishedTransaction(result);
        await(result::done);
        JSONArray items = json(result.success).getJSONArray("value");
        assertEquals(payId, items.getJSONObject(0).getString("pay_id"));
        // After delivering the list, the callback form still acknowledges the subscription.
        await(() -> PlayStore.acknowledged(subscription.getPurchaseToken()));
    }

    @Test
    public void verificationResultsTakeTheirBranch() throws Exception {
        // The other member's id is kept so the test can check that the wrong-member result carries
        // it in result_msg.
        long other = json(facebook("signin", Activity.RESULT_OK, "fb-other").success).getJSONObject("value").getLong("member_id");
        // payload runs while the Facebook member is signed in, so the Apple member's gem meets a
        // record that is not theirs.
        payload("gem"); // an open pay record of the other member
        apple("signin");
        PlayStore.grant("gem", null);
        Purchase unknown = PlayStore.grant("potion", null);
        PPBillingUtil.retryUnfinishedTransaction();
        await(() -> retryEnds == 1);
        // Each owned purchase yields one message. The gem gets the wrong-member code with the
        // other id; the potion, which has no pay record, gets the verify code with an empty
        // message.
        for (String msg : retries) {
            JSONObject retry = json(msg);
            boolean wrongMember = "gem".equals(retry.getString("product_id"));
            assertEquals(wrongMember ? PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code : PayErrorCode.API_ERR_PAY_VERIFY.code,
                    retry.getString("result_code"));
            assertEquals(wrongMember ? String.valueOf(other) : "", retry.getString("result_msg"));
        }
        assertEquals(2, retries.size());
        await(() -> PlayStore.owned(unknown.getPurchaseToken()) == null); // its force receipt is finished

        String payId = payload("sword");
        // sword is put in the store only now, after its pay record, because startSdk left it out
        // of the catalog.
        PlayStore.addProduct("sword", "inapp", "$2.99");
        PlayStore.grant("sword", null);
        PPBillingUtil.retryUnfinishedTransaction();
        await(() -> retryEnds == 2);
        PPBillingUtil.retryUnfinishedTransaction(); // verified before: effected, so skipped
        await(() -> retryEnds == 3);
        List<String> swords = new ArrayList<>();
        for (String msg : retries) {
            if ("sword".equals(json(msg).getString("product_id"))) {
                swords.add(json(msg).getString("pay_id"));
            }
        }
        // A single sword message over both runs shows the second retry skipped it.
        assertEquals(List.of(payId), swords);
    }
}
