/*
 * Looks up a string resource by name at runtime.
 */
package com.brareno.ui;

import android.content.Context;

public class PPAppUtil {
    /** The string resource of that name, null when there is none. */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string of that name exists in the app's package.
        return id == 0 ? null : context.getString(id);
    }
}
