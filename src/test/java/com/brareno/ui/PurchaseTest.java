/*
 * Runs purchases end to end. purchase() starts PPBillingActivity from the intent PPImpl.purchase
 * sends, the store's answer comes back through the BillingClient listener, and the outcome lands
 * in the delegate's purchases or purchaseFails list. PlayStore.payNextFlow decides whether the
 * next flow gets paid, and grant puts purchases on the account beforehand to force the owned and
 * subscription-change cases. Two tests call private PPBillingActivity methods by reflection,
 * checking the market-code mapping and the error dialogs apart from a live flow.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.internal.googleplay.PPBillingActivity;
import com.brareno.ui.internal.googleplay.PPBillingUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/** J8 and J9: buying an item and changing a subscription, with the rules they rest on. */
public class PurchaseTest extends SdkTestBase {

    /**
     * Removes the failure it reads, so successive calls in one test each see the next failure in
     * order.
     */
    private String failCode() throws Exception {
        await(() -> !purchaseFails.isEmpty());
        return json(purchaseFails.remove(0)).getString("result_code");
    }

    @Test
    public void buyingAnItemReachesTheDelegate() throws Exception {
        apple("signin");
        PlayStore.grant("potion", null); // an unconsumed copy of another item does not stop it
        PlayStore.payNextFlow();
        purchase("gem", "tid-1", 99, null);
        await(() -> !purchases.isEmpty());
        JSONObject msg = json(purchases.get(0));
        String payId = msg.getString("pay_id");
        assertEquals("gem", msg.getString("product_id"));
        assertEquals("payload-gem", msg.getString("user_payload"));
        assertEquals("verified", status(payId));
        // purchaseTokenMap holds the Play token under the pay id, and it must equal the token the
        // server stored for that pay.
        assertEquals(server.pay(payId).get("google_purchase_token").getAsString(), PPBillingUtil.purchaseTokenMap.get(payId));
    }

    @Test
    public void purchaseFailuresTakeTheirBranch() throws Exception {
        apple("signin");
        purchase("gem", "tid-2", 99, null); // the store answers unpaid
        assertEquals(ErrorCode.API_ERR_PAY_USER_CANCEL.code, failCode());

        purchase("sword", "tid-3", 99, null); // the server sells it, the store lacks it
        assertEquals(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.code, failCode());

        // An owned, unconsumed gem blocks a second gem. The store answers ITEM_ALREADY_OWNED, and
        // the SDK reports that as needing verification.
        PlayStore.grant("gem", null);
        purchase("gem", "tid-4", 99, null);
        assertEquals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code, failCode());

        // Without a tid the activity finishes silently. Both delegate lists stay empty, checked
        // after an extra idle.
        PPBillingActivity noTid = purchase("potion", null, 99, null).get();
        await(noTid::isFinishing);
        idle(200);
        assertTrue(purchaseFails.isEmpty() && purchases.isEmpty());
    }

    @Test
    public void changingASubscriptionReplacesIt() throws Exception {
        apple("signin");
        // The monthly subscription is owned first, so buying the yearly one is a change that
        // replaces it.
        Purchase old = PlayStore.grant("vip_month", null);
        PlayStore.payNextFlow();
        purchase("vip_year", "tid-5", 1, "vip_month");
        await(() -> !purchases.isEmpty());
        JSONObject msg = json(purchases.remove(0));
        assertEquals("subs", msg.getString("product_type"));
        String token = PPBillingUtil.purchaseTokenMap.get(msg.getString("pay_id"));
        await(() -> PlayStore.acknowledged(token) && "finished".equals(status(msg.optString("pay_id"))));
        // With the non-deferred change, the old subscription's token is gone from the account.
        assertNull(PlayStore.owned(old.getPurchaseToken()));

        PlayStore.payNextFlow();
        // 4 matches the stub's DEFERRED mode. No new purchase is granted, yet onPurchase still
        // arrives typed DEFERRED_SUBSCRIPTION_TYPE, and the yearly subscription stays owned.
        purchase("vip_month", "tid-6", 4, "vip_year");
        await(() -> !purchases.isEmpty());
        assertEquals("DEFERRED_SUBSCRIPTION_TYPE", json(purchases.get(0)).getString("product_type"));
        assertNotNull(PlayStore.owned(token));

        // The account does not own vip_week, so changing from it ends as item unavailable.
        purchase("vip_year", "tid-7", 1, "vip_week");
        assertEquals(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.code, failCode());
    }

    private PPBillingActivity emptyBillingActivity() {
        // An empty intent is enough here: the reflective tests only need an Activity to call
        // private methods on.
        return Robolectric.buildActivity(PPBillingActivity.class, new Intent()).setup().get();
    }

    @Test
    public void marketCodesMapToErrorCodes() throws Exception {
        // createMarketException turns a Billing response code into a MarketFailException, and the
        // test reads its resultCode.
        Method create = PPBillingActivity.class.getDeclaredMethod("createMarketException", int.class);
        create.setAccessible(true);
        // The table also has codes outside BillingResponseCode (-1005, -1004, 9, 42). -1005 maps
        // to user cancel, while USER_CANCELED maps to the non-consumable error, and 42 falls
        // through to the unknown code.
        Object[][] mapping = {
                {BillingResponseCode.DEVELOPER_ERROR, ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER},
                {-1005, ErrorCode.API_ERR_PAY_USER_CANCEL},
                {BillingResponseCode.BILLING_UNAVAILABLE, ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED},
                {BillingResponseCode.ITEM_ALREADY_OWNED, ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED},
                {BillingResponseCode.ITEM_NOT_OWNED, ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED},
                {BillingResponseCode.ERROR, ErrorCode.API_ERR_PAY_GOOGLE_ERROR},
                {BillingResponseCode.ITEM_UNAVAILABLE, ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE},
                {-1004, ErrorCode.API_ERR_USING_NONCONSUMABLE},
                {BillingResponseCode.USER_CANCELED, ErrorCode.API_ERR_USING_NONCONSUMABLE},
                {9, ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS},
                {42, ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN}};
        PPBillingActivity activity = emptyBillingActivity();
        for (Object[] pair : mapping) {
            // The market code serves as the assertion message, naming the row that failed.
            assertEquals(String.valueOf(pair[0]), ((ErrorCode) pair[1]).code,
                    ((MarketFailException) create.invoke(activity, pair[0])).resultCode);
        }
    }

    @Test
    public void failuresWithTheDialogWaitForConfirmation() throws Exception {
        // The boolean says whether a dialog may be shown; the last case passes false.
        Method report = PPBillingActivity.class.getDeclaredMethod("callDelegateAndFinish", MarketFailException.class, boolean.class);
        report.setAccessible(true);
        Object[][] dialogs = {
                {ErrorCode.API_ERR_PAY_NEED_VERIFY, R.string.pp_googleplay_iab_not_effectuate},
                {ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED, R.string.pp_googleplay_iab_already_owned_subs_item},
                {ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED, R.string.pp_googleplay_iab_unsupported},
                {ErrorCode.API_ERR_PAY_GOOGLE_ERROR, R.string.pp_googleplay_iab_errcode}};
        for (Object[] dialog : dialogs) {
            PPBillingActivity activity = emptyBillingActivity();
            ErrorCode code = (ErrorCode) dialog[0];
            // With true, these four codes show a dialog whose message is the code's string
            // resource formatted with the code. The delegate hears nothing until the positive
            // button is pressed.
            report.invoke(activity, new MarketFailException(code), true);
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            String text = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
            assertEquals(activity.getString((Integer) dialog[1], code.code), text);
            assertTrue(purchaseFails.isEmpty());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle(0) runs the work the click posted, so the failure reaches the delegate.
            idle(0);
            assertEquals(code.code, failCode());
        }
        // The last dialog is kept so the later cases can prove that no new one appeared.
        Object shown = ShadowAlertDialog.getLatestDialog();
        // User cancel and duplicated async process skip the dialog even when it is allowed, and
        // report at once.
        for (ErrorCode code : new ErrorCode[] {ErrorCode.API_ERR_PAY_USER_CANCEL, ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS}) {
            report.invoke(emptyBillingActivity(), new MarketFailException(code), true);
            assertSame(shown, ShadowAlertDialog.getLatestDialog());
            assertEquals(code.code, failCode());
        }
        // With false, even need-verify skips its dialog and reports directly.
        report.invoke(emptyBillingActivity(), new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY), false);
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        assertEquals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code, failCode());
    }
}
