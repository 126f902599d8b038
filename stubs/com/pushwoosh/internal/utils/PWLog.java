// Stand-in for the Pushwoosh SDK's logger (com.pushwoosh.internal.utils.PWLog): writes to Android's log.
package com.pushwoosh.internal.utils;

import android.util.Log;

public class PWLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
