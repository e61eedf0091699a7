package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.PrefsHelper;

/** The logged-in account, kept as JSON in the SDK's preferences. */
public class LoginUser {
    private static final String KEY = "login_user";
    private final Context context;

    public LoginUser(Context context) {
        this.context = context;
    }

    /** The stored account, or null when none is stored. */
    public UserParcelable getUser() {
        return JsonUtils.fill(PrefsHelper.getString(context, KEY), new UserParcelable());
    }

    public void save(UserParcelable user) {
        // Replaces the whole stored account.
        PrefsHelper.putString(context, KEY, JsonUtils.fields(user).toString());
    }

    public void clear() {
        // Clearing writes null rather than removing the key.
        PrefsHelper.putString(context, KEY, null);
    }
}
