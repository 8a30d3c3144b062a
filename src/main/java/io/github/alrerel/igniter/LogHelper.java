/*
 * Thin wrappers that send error and verbose messages to the Android log.
 */
package io.github.alrerel.igniter;

import android.util.Log;

public class LogHelper {
    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
