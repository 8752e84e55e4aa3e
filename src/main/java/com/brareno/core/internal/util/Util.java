/*
 * Returns a new mutable HashMap each call. Callers fill it with message fields and hand it on.
 */
package com.brareno.core.internal.util;

import java.util.HashMap;
import java.util.Map;

public class Util {
    public static Map<String, Object> newMap() {
        return new HashMap<String, Object>();
    }
}
