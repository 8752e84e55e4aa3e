/*
 * Parks the game's callbacks by key while an SDK screen runs.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the game's callbacks while an SDK screen runs.
 */
public class CallbackManager {
    public static final String LOGIN = "LOGIN";

    /**
     * All access goes through the class lock, since both methods are synchronized.
     */
    private static final Map<String, PPCallback> callbacks = new HashMap<String, PPCallback>();

    public static synchronized void put(String key, PPCallback callback) {
        callbacks.put(key, callback);
    }

    /**
     * Returns the callback and empties the slot, so each callback is handed out once; null when
     * none is stored.
     */
    public static synchronized PPCallback getAndRemove(String key) {
        return callbacks.remove(key);
    }
}
