/*
 * Static helpers that work on the shared FirebaseAuth instance: signing out, reading the current
 * uid, and unlinking a sign-in provider. Sign-out signs out of Firebase locally first, then calls
 * PPCore.logoutWithFirebaseAuth and clears PPDataCacheManager when that call succeeds. Unlinking
 * turns an SNS name into a Firebase provider id, requires a signed-in user with more than two
 * provider entries, unlinks the provider, refreshes the ID token, and sends the uid and token to
 * PPCore.unLinkWithFirebaseAuth. Results reach the caller's PPCallback as JSONManager messages.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.JsonObject;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.internal.JSONManager;

import java.util.Map;

public class FirebaseUtil {
    public static final String KEY_FIREBASE = "FIREBASE";
    public static final String KEY_GUEST = "GUEST";


    /**
     * With no current user the caller gets a code 300 ERROR_USER_NOT_FOUND error and the server is
     * not called; otherwise the local Firebase sign-out happens before the server logout, so it
     * stays in effect even if that call fails.
     */
    public static void FirebaseSignOut(final PPCallback callback) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        PPLog.e("Firebase facebook sign out call");
        if (firebaseAuth.getCurrentUser() != null) {
            firebaseAuth.signOut();
        } else {
            PPLog.e("UnAvailable SignOut!!");
            callback.onError(JSONManager.makeErrorMessage(300, FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"), FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString()));
            return;
        }
        ApiCallbackAdapter<Boolean> apiCallback = new ApiCallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // Sets the stored login info to null and removes it, then clears the whole cache
                // before reporting the code 0 "true" message.
                PPDataCacheManager.putString("KEY_SHARED_LOGIN_INFO", null);
                PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
                PPDataCacheManager.clear();
                String resultSuccess = JSONManager.composeDelegateMsgWithValue(0, "true");
                callback.onSuccess(resultSuccess);
            }

            @Override
            public void onError(Throwable throwable) {
                // A server logout error goes to JSONManager.invokeOnLogoutFail and not to the
                // callback passed in.
                JSONManager.invokeOnLogoutFail(throwable);
            }
        };
        PPCore.getInstance().logoutWithFirebaseAuth(apiCallback);
    }

    /**
     * Returns the empty string rather than null when no user is signed in.
     */
    public static String getCurrenUserId() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null)
            return "";
        else
            return mAuth.getCurrentUser().getUid();
    }
    public static void unLinkWithFirebaseAuth(final Activity activity, final PPCallback callback, String sns) {
        // Firebase 인스턴스 생성 (Firebase SDK가 초기화될 때)
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if(firebaseAuth == null) {
            //firebase not initailized
            PPLog.e("Can not Unlink single link user");
            callback.onError(JSONManager.makeErrorMessage(300, FirebaseErrorCode.getErrorCode("ERROR_INTERNAL_ERROR"), FirebaseErrorCode.ERROR_INTERNAL_ERROR.toString()));
            return;

        }
        final FirebaseUser user = firebaseAuth.getCurrentUser();

        String providerId = "";

        //Provider Set (FB, GOOGLE, APPLE, GAMECENTER, PLAYGAME)
        switch (sns) {
            case "GOOGLE":
                providerId = "google.com";
                break;
            case "FB":
                providerId = "facebook.com";
                break;
            case "APPLE":
                providerId = "apple.com";
                break;
            case "GAMECENTER":
                providerId = "gc.apple.com";
                break;
            case "PLAYGAME":
                providerId = "playgames.google.com";
                break;
            default:
                providerId = "";

        }

        // An unknown SNS name is rejected with ERROR_NO_SUCH_PROVIDER before the user is checked.
        if("".equals(providerId)) {
            PPLog.e("Can not Unlink single link user");
            callback.onError(JSONManager.makeErrorMessage(300, FirebaseErrorCode.getErrorCode("ERROR_NO_SUCH_PROVIDER"), FirebaseErrorCode.ERROR_NO_SUCH_PROVIDER.toString()));
            return;
        }
        if (user != null) {
            PPLog.e("Provider count : " + user.getProviderData().size());
            // Two or fewer provider entries are refused as a single-link user; with three entries,
            // unlinking one still leaves two.
            if (user.getProviderData().size() <= 2) {
                PPLog.e("Can not Unlink single link user");
                callback.onError(JSONManager.makeErrorMessage(300, FirebaseErrorCode.getErrorCode("ERROR_SINGLE_LINK_USER"), FirebaseErrorCode.ERROR_SINGLE_LINK_USER.toString()));
                return;
            }
        } else {
            PPLog.e("current_user is null");
            callback.onError(JSONManager.makeErrorMessage(300, FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"), FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString()));
            return;
        }

        // The completion listener is tied to the given activity.
        user.unlink(providerId).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Auth provider unlinked from account
                    PPLog.e("unLink task is success");
                    final String firebaseUid = user.getUid();
                    // The forced refresh fetches a new token after the unlink, rather than reusing
                    // one cached before it.
                    user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if(task.isSuccessful()){
                                String jwt = task.getResult().getToken();
                                PPLog.e("Firebaseauth","gettoken success");
                                //여기서 NEON unlink 호출
                                PPCore.getInstance().unLinkWithFirebaseAuth(new ApiCallbackAdapter<JsonObject>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        PPLog.e(e.getMessage());
                                        String msg = JSONManager.composeDelegateMsg(e, null);
                                        callback.onError(msg);
                                    }

                                    @Override
                                    public void onSuccess(JsonObject jsonObject) {
                                        PPLog.e(jsonObject.toString());
                                        String resultMsg = JSONManager.composeDelegateMsgWithValue(0, jsonObject.toString());
                                        callback.onSuccess(resultMsg);
                                    }

                                }, firebaseUid, jwt);

                            } else {
                                PPLog.e("Firebaseauth","gettoken fail");
                                String msg = JSONManager.composeDelegateMsg(task.getException(), null);
                                callback.onError(msg);
                            }
                        }
                    });
                } else {
                    PPLog.e("unLink task is fail");
                    Map<String, Object> extras = Util.newMap();
                    // The unlink failure's exception message is added as result_msg before the
                    // message is built.
                    extras.put("result_msg", task.getException().getMessage());
                    String msg = JSONManager.composeDelegateMsg(task.getException(), extras);
                    callback.onError(msg);
                }
            }
        });
    }
}
