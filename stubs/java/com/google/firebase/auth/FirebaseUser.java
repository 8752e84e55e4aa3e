// Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth). Its provider data holds
// the "firebase" entry (the user itself) first, then one entry per linked identity. Its ID tokens
// are unsigned JWTs whose payload carries user_id and firebase.identities.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    /** Provider id to that provider's user id. */
    final Map<String, String> identities = new LinkedHashMap<>();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    /**
     * Always null in this stub, whereas Firebase fills the display name from a linked provider's
     * profile.
     */
    public String getDisplayName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        for (Map.Entry<String, String> identity : identities.entrySet()) {
            data.add(new Identity(identity.getKey(), identity.getValue()));
        }
        return data;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            JSONObject linked = new JSONObject();
            for (Map.Entry<String, String> identity : identities.entrySet()) {
                linked.put(identity.getKey(), new JSONArray().put(identity.getValue()));
            }
            JSONObject payload = new JSONObject()
                    .put("user_id", uid)
                    .put("sub", uid)
                    .put("iat", System.currentTimeMillis() / 1000)
                    .put("firebase", new JSONObject().put("identities", linked));
            // Firebase issues RS256-signed tokens with iss, aud and exp claims, while this token
            // carries none of those and no signature.
            String token = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(payload.toString()) + ".";
            return new Task<>(new GetTokenResult(token), null);
        } catch (JSONException e) {
            return new Task<>(null, e);
        }
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseUser holder = auth.holder(credential);
        if (holder != null && holder != this) {
            // This is a plain FirebaseAuthException here, where Firebase raises
            // FirebaseAuthUserCollisionException for a credential that another user holds.
            return new Task<>(null, new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        if (identities.containsKey(credential.providerId)) {
            return new Task<>(null, new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                    "User has already been linked to the given provider."));
        }
        identities.put(credential.providerId, credential.uid);
        return new Task<>(new AuthResult(this), null);
    }

    public Task<AuthResult> unlink(String providerId) {
        if (identities.remove(providerId) == null) {
            return new Task<>(null, new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER",
                    "User was not linked to an account with the given provider."));
        }
        return new Task<>(new AuthResult(this), null);
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static class Identity implements UserInfo {
        private final String providerId;
        private final String uid;

        Identity(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }
    }
}
