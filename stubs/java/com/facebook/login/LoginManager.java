// Stand-in for the Facebook SDK's LoginManager (see com.facebook.FacebookSdk). A login starts the
// Facebook login screen for a result; the person's outcome comes back through the activity's
// onActivityResult to the CallbackManager: RESULT_OK with EXTRA_USER_ID signs that user in,
// RESULT_OK with EXTRA_ERROR instead is an error, RESULT_CANCELED a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 0xFACE;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** The stand-in keeps no Facebook session, so there is none to drop. */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (userId == null) {
                callback.onError(new FacebookException(data == null ? "no login result" : data.getStringExtra(EXTRA_ERROR)));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID() + "|" + userId, userId)));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The Facebook SDK is not initialised with a client token");
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }
}
