/*
 * Checks that before PPImpl.init the login and billing screens finish at once. The billing util
 * calls either fail through their callback with code 600 or only log "ppCore is null". The init at
 * the end only checks that getInstanceIfValid then returns that same instance.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brareno.ui.activity.firebase.FacebookAuth;
import com.brareno.ui.internal.googleplay.PPBillingActivity;
import com.brareno.ui.internal.googleplay.PPBillingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** J1: nothing runs before the SDK is initialised. Its own class, so its JVM starts uninitialised. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void screensAndCallsStopUntilInitialised() {
        assertNull(PPImpl.getInstanceIfValid());
        assertTrue(Robolectric.buildActivity(FacebookAuth.class, new Intent().putExtra("SNS_ACTION", "signin")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PPBillingActivity.class, new Intent().putExtra("INAPP_ID", "gem")
                .putExtra("USER_TID", "tid")).setup().get().isFinishing());
        SdkTestBase.Result result = new SdkTestBase.Result();
        PPBillingUtil.retryUnfinishedTransaction(result);
        PPBillingUtil.finishPurchase("GPA.0001", "PAY1");
        PPBillingUtil.forceFinishPurchase(List.of("GPA.0001"));
        assertTrue(result.error.contains("600"));
        // Retry, finish and force finish each log once under pplus_gg_finish, so the count is
        // three.
        assertEquals(3, ShadowLog.getLogsForTag("pplus_gg_finish").stream().filter(log -> "ppCore is null".equals(log.msg)).count());

        PPImpl sdk = PPImpl.init(RuntimeEnvironment.getApplication(), 7, "http://127.0.0.1:9", null);
        assertSame(sdk, PPImpl.getInstanceIfValid());
    }
}
