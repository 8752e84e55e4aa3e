// Stand-in for Firebase Authentication's AuthCredential (see FirebaseAuth): an identity, a
// provider id and that provider's user id.
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    final String uid;

    AuthCredential(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }
}
