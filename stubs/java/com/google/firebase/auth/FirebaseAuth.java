// Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served here: a
// sign-in service kept in this process. It holds its users with their linked identities (provider
// id and the provider's user id) and the signed-in user; results come as Tasks on the main looper.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    /** The user id of this device's accounts with the providers it signs in with. */
    private static final String DEVICE_ACCOUNT = UUID.randomUUID().toString();

    private final List<FirebaseUser> users = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Signs in the device's account with the provider (apple.com, say). */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        // Ignores the activity and shows no sign-in screen, unlike Firebase, which opens the
        // provider's web sign-in flow.
        return signInWithCredential(new AuthCredential(provider.providerId, DEVICE_ACCOUNT));
    }

    /** Signs in the user that holds the credential's identity, made when there is none. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = holder(credential);
        if (user == null) {
            user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""));
            user.identities.put(credential.providerId, credential.uid);
            users.add(user);
        }
        currentUser = user;
        return new Task<>(new AuthResult(user), null);
    }

    FirebaseUser holder(AuthCredential credential) {
        for (FirebaseUser user : users) {
            if (credential.uid.equals(user.identities.get(credential.providerId))) {
                return user;
            }
        }
        return null;
    }
}
