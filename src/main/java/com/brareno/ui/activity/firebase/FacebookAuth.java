/*
 * Signs in to Facebook with LoginManager, converts the Facebook access token into a Firebase
 * credential, and then either signs in with it (action "signin") or links it to the current
 * Firebase user (any other action). onCreate checks the core instance and the Facebook client
 * token, initializes the Facebook SDK, reads SNS_ACTION and calls facebookSignIn. The Facebook
 * result returns through onActivityResult into mCallbackManager, which drives the registered
 * FacebookCallback. After Firebase succeeds, updateUI calls getJwtToken, which calls login. A link
 * refused because the credential is already in use first asks conflictwithcheckFirebase for a
 * conflict list. Every reported result goes to the LOGIN callback taken from the app's
 * CallbackManager, and the activity then finishes.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAuth extends Activity{
    private static final String TAG = "FacebookLogin";
    private PPCallback callback;
    /**
     * Facebook's CallbackManager, created in facebookSignIn; onActivityResult forwards to it,
     * which is how the login result reaches the registered FacebookCallback.
     */
    private CallbackManager mCallbackManager;
    private String mClientToken;
    private FirebaseAuth mAuth;
    /**
     * Read permissions requested from Facebook when login starts.
     */
    public static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
    private String action;
    /**
     * Set from LoginManager.getInstance() in onCreate before facebookSignIn uses it.
     */
    private LoginManager loginInstance;
    private void facebookSignIn() {
        // In link mode a Firebase user must already be signed in; if any of its provider entries
        // is apple.com, the error is reported and the Facebook login never starts.
        if("link".equals(action)) {
            PPLog.e(mAuth.getCurrentUser().getProviderId());
            // Stays 0 unless some provider entry has the id "apple.com", in which case it becomes
            // 1.
            int duplicateAppleSignIn = 0;
            for (UserInfo userInfo : mAuth.getCurrentUser().getProviderData()) {
                if("apple.com".equals(userInfo.getProviderId())) {
                    duplicateAppleSignIn = 1;
                }
            }
            if (duplicateAppleSignIn == 1) {
                PPLog.e("LINKING TO APPLE IS NOT PROVIDED");
                String errormsg = JSONManager.composeDelegateMsg(null);
                invokeError(errormsg);
                return;
            }
        }

        // Clears any current Facebook access token so the login below starts a fresh Facebook
        // session.
        LoginManager.getInstance().logOut();
                mCallbackManager = CallbackManager.Factory.create();
                // The callback is registered before logInWithReadPermissions, so it is already in
                // place when the result arrives through onActivityResult.
                loginInstance.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        PPLog.e(TAG, "facebook:onSuccess:" + loginResult);
                        PPLog.e("facebook getUserId : " + loginResult.getAccessToken().getUserId());
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        PPLog.e(TAG, "facebook:onCancel");
                        // A cancelled Facebook login is reported with the code 500 message.
                        String errorMsg = JSONManager.composeDelegateMsg(500, null);
                        invokeError(errorMsg);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        PPLog.e(TAG, "facebook:onError", error);
                        // The Facebook exception itself is passed on, so its message reaches the
                        // caller.
                        String errorMsg = JSONManager.composeDelegateMsg(error, null);
                        invokeError(errorMsg);
                    }
                });
            // Opens the Facebook login flow with PERMISSIONS; its result comes back through
            // onActivityResult.
            loginInstance.logInWithReadPermissions(this, PERMISSIONS);
        }
    /**
     * Forces a fresh ID token with getIdToken(true), then passes it with the current action to
     * login; a failed fetch reports the task's exception.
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
     * Wraps the Facebook token string in a Firebase credential, then chooses between signing in
     * and linking based on action.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        PPLog.e("handle Facebook Access Token");
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        // Only "signin" signs in; any other action, null included, takes the link branch, which
        // needs a signed-in Firebase user.
        if("signin".equals(action)) {
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d(TAG, "signInWithCredential:success");
                                // After signInWithCredential succeeds, mAuth's current user is the
                                // account that just signed in.
                                FirebaseUser user = mAuth.getCurrentUser();
                                updateUI(user);
                            } else {
                                // If sign in fails, report the error to the caller.
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                                String msg = JSONManager.composeDelegateMsg(task.getException(), null);
                                invokeError(msg);
                            }
                        }
                    });
        }
        else {
            mAuth.getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(FacebookAuth.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if(task.isSuccessful()) {
                                Log.d(TAG,"linkWithCredential:success");
                                // The user comes from the link result, which is the account the
                                // Facebook credential was added to.
                                FirebaseUser user = task.getResult().getUser();
                                updateUI(user);
                            } else{

                                // Linking failed. When the credential is already in use by another account,
                                // check the conflict list before reporting the error.
                                PPLog.e("LINK FAIL FIRST STEP");
                                // Only a FirebaseAuthException carries an error code; any other
                                // exception goes to the generic branch below.
                                if(task.getException() instanceof FirebaseAuthException) {
                                    FirebaseAuthException e = (FirebaseAuthException)task.getException();
                                    PPLog.e("e.getErrorcode " + e.getErrorCode());
                                    PPLog.e("FirebaseErrorCode " + FirebaseErrorCode.ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL);
                                    PPLog.e("FirebaseErrorCode " + FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE);

                                    // The error code string is compared with the name of
                                    // ERROR_CREDENTIAL_ALREADY_IN_USE; only that case looks up
                                    // conflicts, using "FB" and the Facebook user id.
                                    if(e.getErrorCode().equals(FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE.toString())) {
                                        PPImpl.getInstanceIfValid().
                                                conflictwithcheckFirebase("FB",token.getUserId(), new PPCallback() {
                                                    @Override
                                                    public void onSuccess(String value) {
                                                        PPLog.e("CONFLICT CHECK SUCCESS FIREBASE : " + value);
                                                        // Stays null if the reply cannot be parsed; for
                                                        // example, a reply whose "value" object holds a
                                                        // "conflict_list" array yields that array, while a
                                                        // reply missing either key leaves null and the error
                                                        // is still reported.
                                                        JSONArray jsonArray = null;
                                                        List<String> conflictlist = new ArrayList<>();
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(value);
                                                            JSONObject subJson = jsonObject.getJSONObject("value");
                                                            jsonArray = subJson.getJSONArray("conflict_list");
                                                        } catch (Exception conflictex) {
                                                            conflictex.printStackTrace();
                                                        }
                                                        // The original link error is reported together with
                                                        // any conflict list that was found.
                                                        String msg = JSONManager.makeErrorMessageFirebaseEx(task,e, jsonArray);
                                                        invokeError(msg);
                                                    }
                                                    @Override
                                                    public void onError(String errmsg) {
                                                        PPLog.e("CONFLICT CHECK FAIL FIREBASE : " + errmsg);
                                                        // When the conflict check itself fails, the original
                                                        // link error is still reported, with no list.
                                                        String msg = JSONManager.makeErrorMessageFirebaseEx(task,e, null);
                                                        invokeError(msg);
                                                    }
                                                });
                                    } else {
                                        PPLog.e("Another firebase exception");
                                        // Any other Firebase error code is reported without a
                                        // conflict check.
                                        String msg = JSONManager.makeErrorMessageFirebaseEx(task,e, null);
                                        invokeError(msg);
                                    }
                                } else{

                                    PPLog.e("Another reason link fail!!!");
                                    // For non-Firebase exceptions the exception message is added
                                    // as result_msg.
                                    Map<String, Object> extras = Util.newMap();
                                    extras.put("result_msg", task.getException().getMessage());
                                    String msg = JSONManager.composeDelegateMsg(task.getException(), extras);
                                    invokeError(msg);

                                }

                                // Runs as soon as a branch above has either reported the error or
                                // started the conflict check, so it can log before the conflict
                                // reply arrives.
                                Log.w(TAG,"linkWithCredential:failure", task.getException());

                            }
                        }
                    });
        }
    }

    /**
     * Takes the LOGIN callback out of CallbackManager before calling it, so it is delivered once.
     * A null message becomes the code 600 message. A screen started with no LOGIN callback only
     * finishes.
     */
    private void invokeError(String msg) {
        if (msg == null) {
            msg = JSONManager.composeDelegateMsg(600, null);
        }
        // Fully qualified because the imported CallbackManager is Facebook's class.
        callback = com.brareno.ui.internal.CallbackManager.getAndRemove(
                com.brareno.ui.internal.CallbackManager.LOGIN);
        if (callback != null) {
            callback.onError(msg);
        }
        finish();
    }
    /**
     * Sends "FIREBASE", the current Firebase uid, the ID token and the action; on success the
     * value goes to the LOGIN callback, "current_firebase_provider" is stored as "FIREBASE", and
     * the activity finishes.
     */
    private void login(String jwt, String action) {
                                PPImpl.getInstanceIfValid().
                                        loginByFirebaseAuthNeon(new PPCallback() {
                                            @Override
                                            public void onSuccess(String value) {
                                                // Takes the LOGIN callback out with getAndRemove, so
                                                // it fires once; the cache write below runs after
                                                // the callback.
                                                callback = com.brareno.ui.internal.CallbackManager.getAndRemove(
                                                        com.brareno.ui.internal.CallbackManager.LOGIN);
                                                callback.onSuccess(value);
                                                PPDataCacheManager.putString("current_firebase_provider", "FIREBASE");
                                                finish();
                                            }
                                            @Override
                                            public void onError(String errmsg) {
                                                invokeError(errmsg);

                                            }
                                        }, "FIREBASE", mAuth.getCurrentUser().getUid(), jwt,action);
                            }

    /**
     * A non-null user goes on to the token step; a null user gets a code 600 message whose extras
     * carry the ERROR_USER_NOT_FOUND code and name and a null conflict_list.
     */
    private void updateUI(FirebaseUser userInfo) {
        PPLog.e("user info");
        if(userInfo != null) {
            PPLog.e("=GoogleUserInfo=");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to Facebook's CallbackManager, which calls the onSuccess, onCancel or
        // onError registered in facebookSignIn.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mAuth = FirebaseAuth.getInstance();
        // If the core instance is not valid, the caller gets the error and the activity closes
        // before the Facebook SDK is touched.
        if (!Utility.checkValidInstance_activity(this)) {
            PPLog.e("pplus_login", "FacebookAuth core instance is null....");
            invokeError(null);
            return;
        }
        // The token is read by name through PPAppUtil.getString.
        mClientToken = PPAppUtil.getString(this, "facebook_client_token");
        // A missing facebook_client_token string gives the caller the error and closes the
        // activity before the SDK is set up.
        if (mClientToken == null) {
            PPLog.e("pplus_login", "Facebook client token is null....");
            invokeError(null);
            return;
        }
        // The client token has to be set before the SDK is initialized, and initialization uses
        // the core context rather than this activity.
        FacebookSdk.setClientToken(mClientToken);
        FacebookSdk.sdkInitialize(PPCore.getInstance().getCtx());
        loginInstance = LoginManager.getInstance();
        Intent i = getIntent();
        // Read before facebookSignIn, which decides between linking and signing in from it.
        action = i.getStringExtra("SNS_ACTION");
        facebookSignIn();

    }

}
