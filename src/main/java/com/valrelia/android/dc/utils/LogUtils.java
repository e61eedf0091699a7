/*
 * Sends debug and error lines under one fixed tag; String.valueOf turns a null message or
 * throwable into the text "null" instead of failing.
 */
package com.valrelia.android.dc.utils;

import android.util.Log;

/** Log output of the dc package. */
public class LogUtils {
    private static final String TAG = "ValreLiaDC";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void printExceptionStackTrace(Exception e) {
        printThrowable(e);
    }

    public static void printThrowable(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
