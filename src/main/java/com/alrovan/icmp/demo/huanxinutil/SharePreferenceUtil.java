/*
 * Reads and writes strings in one private preferences file shared by the IM module.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.content.SharedPreferences;

/** The IM module's saved strings (server addresses, token, login name, drafts, app key). */
public class SharePreferenceUtil {
    private static final String NAME = "huanxin";

    public static String getStringData(Context context, String key) {
        // A missing key yields an empty string, never null, so callers test it with isEmpty.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setStringData(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk in the background; the new value is readable through getStringData
        // at once.
        editor.apply();
    }
}
