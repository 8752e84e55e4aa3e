/*
 * Thin wrappers over android.util.Log. The forms without a tag use "pplus", and String.valueOf
 * turns a null message into the text "null".
 */
package com.brareno.core.internal.util;

import android.util.Log;

/**
 * The SDK's log, onto android.util.Log.
 */
public class PPLog {
    private static final String TAG = "pplus";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
