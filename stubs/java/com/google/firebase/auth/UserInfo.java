// Stand-in for Firebase Authentication's UserInfo (see FirebaseAuth): one identity of a user.
package com.google.firebase.auth;

/**
 * Firebase's UserInfo also gives name, email, photo and phone.
 */
public interface UserInfo {
    String getProviderId();

    String getUid();
}
