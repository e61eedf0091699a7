package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.PrefsHelper;

/** The user and auth of the last third-party (or bound) login, kept as JSON. */
public class ThirdPartyUserStore {
    private static final String USER_KEY = "third_party_user";
    private static final String AUTH_KEY = "third_party_auth";
    private final Context context;

    public ThirdPartyUserStore(Context context) {
        this.context = context;
    }

    public void save(UserParcelable user, ValreLiaAuth auth) {
        // User and auth are written under separate keys, one after the other.
        PrefsHelper.putString(context, USER_KEY, JsonUtils.fields(user).toString());
        PrefsHelper.putString(context, AUTH_KEY, JsonUtils.fields(auth).toString());
    }

    /** Copies the stored values into user and auth; fields with nothing stored are left as they are. */
    public void restore(UserParcelable user, ValreLiaAuth auth) {
        // Each object is filled on its own, so one stored part can be restored without the other.
        JsonUtils.fill(PrefsHelper.getString(context, USER_KEY), user);
        JsonUtils.fill(PrefsHelper.getString(context, AUTH_KEY), auth);
    }
}
