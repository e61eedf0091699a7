package com.valrelia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's one SharedPreferences file. */
public class PrefsHelper {
    private static final String FILE = "valrelia_sdk";
    // longest text kept under one key (CollectApi's report cache drops its oldest entries to fit)
    private static final int MAX_VALUE_CHARS = 64 * 1024;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The stored text, or null when none. */
    public static String getString(Context context, String key) {
        // Null when the key was never stored or was removed.
        return prefs(context).getString(key, null);
    }

    /** Stores value under key; null removes the key. */
    public static void putString(Context context, String key, String value) {
        // commit blocks until the value is written.
        prefs(context).edit().putString(key, value).commit();
    }

    /** Whether value is short enough to be committed under one key. */
    public static boolean commit(Context context, String value) {
        // Stores nothing; it only checks length, so 65536 chars passes and 65537 fails.
        return value.length() <= MAX_VALUE_CHARS;
    }
}
