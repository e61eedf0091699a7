/*
 * Sends debug and error lines to android.util.Log under one fixed tag. A caller's own tag is
 * folded into the message as "tag: msg".
 */
package com.valrelia.android.utils;

import android.util.Log;

/** The SDK's log output, all under the tag "ValreLia". */
public class LogUtils {
    private static final String TAG = "ValreLia";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void printExceptionStackTrace(Exception e) {
        printThrowableStackTrace(e);
    }

    public static void printThrowableStackTrace(Throwable t) {
        // The throwable's text becomes the message, and its stack trace is attached.
        Log.e(TAG, String.valueOf(t), t);
    }
}
