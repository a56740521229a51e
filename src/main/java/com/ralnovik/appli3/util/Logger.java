/*
 * Passes a tag, a message and an optional throwable straight to android.util.Log, at debug or
 * error level.
 */
package com.ralnovik.appli3.util;

import android.util.Log;

/**
 * android.util.Log でのログ出力
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
