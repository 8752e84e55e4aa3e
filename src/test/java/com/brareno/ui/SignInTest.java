/*
 * Exercises the SDK's Firebase-based accounts: Apple and Facebook login and link through the
 * SdkTestBase helpers, then sign-out, the current uid and unlink. Checks cover the server's JSON,
 * Firebase's current user and the SDK cache. signInWith sets up a Firebase user without the SDK,
 * so a test can start from a user the server never logged in or one with other providers. Errors
 * come back as JSON with a numeric code, or a result_msg holding a Firebase error name.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brareno.ui.activity.firebase.FirebaseErrorCode;
import com.brareno.ui.activity.firebase.FirebaseUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;

import org.json.JSONObject;
import org.junit.Test;

/** J2 to J7: sign-in, link, sign-out, the current uid and unlink. */
public class SignInTest extends SdkTestBase {

    /** Signs in with providerId, as another part of the SDK would: a user without Apple. */
    private void signInWith(String providerId) {
        FirebaseAuth.getInstance().startActivityForSignInWithProvider(game, OAuthProvider.newBuilder(providerId).build());
    }

    @Test
    public void appleSignInGetsTheServersLogin() throws Exception {
        JSONObject login = json(apple("signin").success);
        assertEquals(0, login.getInt("code"));
        // The server's firebase_uid matches Firebase's own user, and the cache stores the provider
        // as FIREBASE, not APPLE.
        assertEquals(FirebaseUtil.getCurrenUserId(), login.getJSONObject("value").getString("firebase_uid"));
        assertEquals("FIREBASE", cache().getString("current_firebase_provider", null));

        // Linking Apple onto a user who signed in with Apple is refused with code 600.
        assertEquals(600, json(apple("link").error).getInt("code"));
    }

    @Test
    public void facebookSignInAndCancel() throws Exception {
        JSONObject value = json(facebook("signin", Activity.RESULT_OK, "fb-1").success).getJSONObject("value");
        assertEquals(FirebaseUtil.getCurrenUserId(), value.getString("firebase_uid"));
        assertEquals("fb-1", value.getJSONObject("identities").getJSONArray("facebook.com").getString(0));

        // A cancelled Facebook dialog gives code 500, apart from the 600 of a refused link.
        assertEquals(500, json(facebook("signin", Activity.RESULT_CANCELED, null).error).getInt("code"));
    }

    @Test
    public void facebookLinkRefusalAndConflict() throws Exception {
        // A Play Games user keeps that provider after the link, so identities ends up holding
        // both.
        signInWith("playgames.google.com");
        JSONObject linked = json(facebook("link", Activity.RESULT_OK, "fb-2").success).getJSONObject("value");
        assertEquals("link", linked.getString("action"));
        assertEquals("fb-2", linked.getJSONObject("identities").getJSONArray("facebook.com").getString(0));
        assertTrue(linked.getJSONObject("identities").has("playgames.google.com"));

        apple("signin");
        // The current user signed in with Apple, so a Facebook link is refused with 600.
        assertEquals(600, json(facebook("link", Activity.RESULT_OK, "fb-3").error).getInt("code"));

        // fb-taken first gets its own member, so linking it from another user conflicts and
        // conflict_list names that holder.
        long holder = json(facebook("signin", Activity.RESULT_OK, "fb-taken").success).getJSONObject("value").getLong("member_id");
        signInWith("gc.apple.com");
        JSONObject conflict = json(facebook("link", Activity.RESULT_OK, "fb-taken").error);
        assertEquals(FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE.code, conflict.getString("result_code"));
        assertEquals(holder, conflict.getJSONArray("conflict_list").getJSONObject(0).getLong("member_id"));
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        apple("signin");
        Result result = new Result();
        FirebaseUtil.FirebaseSignOut(result);
        await(result::done);
        assertEquals("true", json(result.success).getString("value"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out empties the whole cache file, not only the provider key.
        assertTrue(cache().getAll().isEmpty());

        result = new Result();
        FirebaseUtil.FirebaseSignOut(result);
        // A second sign-out has no user and errors at once, without awaiting.
        assertEquals("ERROR_USER_NOT_FOUND", json(result.error).getString("result_msg"));

        signInWith("gc.apple.com"); // signed in to Firebase, not to the server
        FirebaseUtil.FirebaseSignOut(new Result());
        await(() -> !logoutFails.isEmpty());
        assertEquals("401", json(logoutFails.get(0)).getString("result_code"));
    }

    @Test
    public void currentUidIsEmptyWhenSignedOut() throws Exception {
        // Signed out, the uid is an empty string, not null.
        assertEquals("", FirebaseUtil.getCurrenUserId());
        String uid = json(apple("signin").success).getJSONObject("value").getString("firebase_uid");
        assertEquals(uid, FirebaseUtil.getCurrenUserId());
    }

    @Test
    public void unlinkOneProviderAndItsErrors() throws Exception {
        signInWith("google.com");
        facebook("link", Activity.RESULT_OK, "fb-4");
        Result result = new Result();
        FirebaseUtil.unLinkWithFirebaseAuth(game, result, "FB");
        await(result::done);
        // The unlink value is itself a JSON string and is parsed a second time to reach
        // identities.
        JSONObject member = new JSONObject(json(result.success).getString("value"));
        assertFalse(member.getJSONObject("identities").has("facebook.com"));

        // Unlinking a provider never linked, or google.com as the last one left, errors with these
        // Firebase names.
        for (String[] error : new String[][] {{"TWITTER", "ERROR_NO_SUCH_PROVIDER"}, {"GOOGLE", "ERROR_SINGLE_LINK_USER"}}) {
            result = new Result();
            FirebaseUtil.unLinkWithFirebaseAuth(game, result, error[0]);
            assertEquals(error[1], json(result.error).getString("result_msg"));
        }
        FirebaseAuth.getInstance().signOut();
        result = new Result();
        FirebaseUtil.unLinkWithFirebaseAuth(game, result, "FB");
        assertEquals("ERROR_USER_NOT_FOUND", json(result.error).getString("result_msg"));
    }
}
