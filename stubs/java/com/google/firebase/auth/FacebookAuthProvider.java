// Stand-in for Firebase Authentication's FacebookAuthProvider (see FirebaseAuth).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    /**
     * The credential of the Facebook user that the access token was issued to; the Facebook
     * stand-in's tokens end with "|" and that user's id.
     */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken.substring(accessToken.lastIndexOf('|') + 1));
    }
}
