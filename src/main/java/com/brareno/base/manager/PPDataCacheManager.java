/*
 * A static key-value cache over one private SharedPreferences file named pp_data_cache.
 * PPCore.init calls init, and any put, remove or clear made before that fails because prefs is
 * still null. Writes use apply, so they return before the data reaches disk.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small key-value cache over the app's SharedPreferences.
 */
public class PPDataCacheManager {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("pp_data_cache", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public static void clear() {
        prefs.edit().clear().apply();
    }
}
