package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.PrefsHelper;

/** The tourist session, kept as JSON in the SDK's preferences. */
public class TouristUser {
    private static final String KEY = "tourist_user";
    private final Context context;

    public TouristUser(Context context) {
        this.context = context;
    }

    /** The stored tourist, or null when none is stored. */
    public TouristUserParceable getTouristUser() {
        return JsonUtils.fill(PrefsHelper.getString(context, KEY), new TouristUserParceable());
    }

    public void save(TouristUserParceable user) {
        // Replaces the whole stored tourist session.
        PrefsHelper.putString(context, KEY, JsonUtils.fields(user).toString());
    }

    public void clear() {
        // Clearing writes null rather than removing the key.
        PrefsHelper.putString(context, KEY, null);
    }
}
