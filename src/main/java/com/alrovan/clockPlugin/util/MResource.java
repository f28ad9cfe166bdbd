/*
 * Resolves a resource id at run time from a type name (className, such as "layout" or "id") and an
 * entry name; getIdentifier returns 0 when nothing matches.
 */
package com.alrovan.clockPlugin.util;

import android.content.Context;

/** Looks up the app's resources by type and name, so the plugin does not depend on the app's R class. */
public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
