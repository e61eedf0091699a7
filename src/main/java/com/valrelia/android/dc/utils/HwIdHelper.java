/*
 * Gives each install one random UUID, created on first request and read back from private
 * preferences afterwards.
 */
package com.valrelia.android.dc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Stable id of this install: a UUID made once and kept in SharedPreferences. */
public class HwIdHelper {
    private static final String PREFS = "valrelia_dc";
    private static final String KEY_HWID = "hw_id";

    /**
     * Synchronized so two first calls cannot each create and store a different id; commit writes
     * synchronously, so the id is on disk before it is returned.
     */
    public static synchronized String getHwId(Activity activity) {
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_HWID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_HWID, id).commit();
        }
        return id;
    }
}
