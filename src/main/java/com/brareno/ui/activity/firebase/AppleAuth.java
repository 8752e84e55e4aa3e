/*
 * Runs Firebase sign-in through the "apple.com" OAuth provider and reports the outcome to the
 * LOGIN callback held in CallbackManager. onCreate reads the SNS_ACTION extra into action before
 * appleAuth runs, because appleAuth only proceeds for "signin". A successful sign-in passes the
 * user to updateUI, which asks getJwtToken for a fresh ID token; login then sends that token, the
 * Firebase uid and action to loginByFirebaseAuthNeon. Errors from any of these steps go through
 * invokeError, which turns them into a delegate message, calls the callback and finishes the
 * activity.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;

import java.util.Map;

public class AppleAuth extends Activity {
    /**
     * Assigned in onCreate; login reads the signed-in user's uid from it after sign-in completes.
     */
    FirebaseAuth mAuth;
    private PPCallback callback;
    String TAG = "FIREBASE APPLESIGNIN";
    /**
     * Copied from the SNS_ACTION extra in onCreate, tested in appleAuth and forwarded unchanged to
     * login.
     */
    private String action;
    private void appleAuth(OAuthProvider.Builder provider) {
    // Only the exact string "signin" starts the provider flow; null or any other value, such as
    // "link", goes straight to invokeError(null) and so gets the code 600 message.
    if("signin".equals(action)) {
        mAuth.startActivityForSignInWithProvider(this,provider.build())
                .addOnSuccessListener(
                        new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                Log.d(TAG, "activitySignIn:onSuccess:" + authResult.getUser());
                                PPLog.e("getProviderData : " + authResult.getUser().getProviderData().get(1).getUid());
                                FirebaseUser userInfo = authResult.getUser();
                                updateUI(userInfo);
                            }
                        }).
                addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "addOnFailureListenr:onFailure", e);
                        // The exception from the provider flow becomes the delegate message, so
                        // its details reach the caller.
                        String errorMsg = JSONManager.composeDelegateMsg(e, null);
                        invokeError(errorMsg);
                    }
                });
    } else {
        invokeError(null);
    }
    }
    /**
     * getIdToken(true) forces a refresh instead of using a cached token; the token and the current
     * action then go to login, while a failed fetch reports the task's exception.
     */
    private void getJwtToken(FirebaseUser userInfo) {
        userInfo.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if(task.isSuccessful()){
                    String jwt = task.getResult().getToken();
                    PPLog.e("Firebaseauth","gettoken success");
                    //여기서 Neon lgoin 호출
                    login(jwt, action);
                } else {
                    PPLog.e("Firebaseauth","gettoken fail");
                    String msg = JSONManager.composeDelegateMsg(task.getException(), null);
                    invokeError(msg);

                }
            }
        });
    }

    /**
     * A null message is replaced by the code 600 message; the LOGIN callback is taken out with
     * getAndRemove, so it is used once, and the activity then closes.
     */
    private void invokeError(String msg) {
        if (msg == null) {
            msg = JSONManager.composeDelegateMsg(600, null);
        }
        callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        callback.onError(msg);
        finish();
    }

    /**
     * Sends "FIREBASE", the current Firebase uid, the ID token and the action; on success the
     * value goes to the LOGIN callback, "current_firebase_provider" is stored as "FIREBASE", and
     * the activity finishes.
     */
    private void login(String jwt,String action) {
        PPImpl.getInstanceIfValid().
                loginByFirebaseAuthNeon(new PPCallback() {
                    @Override
                    public void onSuccess(String value) {
                        callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
                        callback.onSuccess(value);
                        PPDataCacheManager.putString("current_firebase_provider", "FIREBASE");
                        finish();
                    }
                    @Override
                    public void onError(String errmsg) {
                        invokeError(errmsg);
                    }
                }, "FIREBASE",mAuth.getCurrentUser().getUid(), jwt,action);
    }

    /**
     * A non-null user continues to the token step; a null user gets a code 600 message whose
     * extras carry the ERROR_USER_NOT_FOUND code and name and a null conflict_list.
     */
    private void updateUI(FirebaseUser userInfo) {
        PPLog.e("user info");
        if(userInfo != null) {
            PPLog.e("=AppleUserInfo=");
            PPLog.e("DisplayName : " + userInfo.getDisplayName());
            PPLog.e("ProviderId : " + userInfo.getProviderId());
            PPLog.e("Email : " + userInfo.getEmail());
            PPLog.e("Uid : " + userInfo.getUid());
            getJwtToken(userInfo);
        } else {
            PPLog.e("userInfo is null");
            Map<String, Object> extras = Util.newMap();
            extras.put("result_code", FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"));
            extras.put("result_msg", FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString());
            extras.put("conflict_list",null);
            invokeError(JSONManager.composeDelegateMsg(600, extras));

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        mAuth = FirebaseAuth.getInstance();
        Intent i = getIntent();
        // Must be read before appleAuth, which branches on it.
        action = i.getStringExtra("SNS_ACTION");
        appleAuth(provider);

    }
}
