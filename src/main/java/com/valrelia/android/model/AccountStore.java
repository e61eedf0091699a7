/*
 * Saves and loads name-to-password pairs for the login screen's account list as one JSON string in
 * preferences; each save replaces the whole stored object.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** The accounts offered in the login screen's list, kept as a JSON object name -> password. */
public class AccountStore {
    private static final String KEY = "saved_accounts";
    private final Context context;

    public AccountStore(Context context) {
        this.context = context;
    }

    public UNamePwdMap getAccounts() {
        UNamePwdMap accounts = new UNamePwdMap();
        String text = PrefsHelper.getString(context, KEY);
        // Nothing stored gives an empty map; text that does not parse is logged and also gives an
        // empty map.
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject json = new JSONObject(text);
                Iterator<String> names = json.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    accounts.mUNamepwdMap.put(name, json.getString(name));
                }
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        return accounts;
    }

    public void saveAccounts(UNamePwdMap accounts) {
        // The map is written whole, so callers must load, change and save it to keep the other
        // entries.
        PrefsHelper.putString(context, KEY, new JSONObject(accounts.mUNamepwdMap).toString());
    }
}
