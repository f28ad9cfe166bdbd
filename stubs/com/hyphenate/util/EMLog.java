package com.hyphenate.util;

import android.util.Log;

/** Stand-in for the chat SDK's (not served) log: logcat lines, debug ones only in debug mode. */
public class EMLog {
    public static boolean debugMode = false;

    public static void d(String tag, String msg) {
        if (debugMode) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
