// Stand-in for the Facebook SDK (com.facebook), a sign-in service that needs Facebook's servers:
// it is initialised with the app's client token before any login.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static String clientToken;
    private static boolean initialized;

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static void sdkInitialize(Context context) {
        initialized = clientToken != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
